/*
 * Reads the "auto_start" preference and, when it is true, opens the main activity after the device
 * finishes booting or after this app's package is replaced. Any other broadcast, or a false or
 * absent preference, does nothing. setAutoStartEnabled writes the same key the receiver reads.
 */
package com.pelvilor.autostart;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;

import ka.SettingsDialogFragmentHolder;

public class BroadcastReceiver extends android.content.BroadcastReceiver {

	public final static int NO_FLAGS = 0;

    public static void setAutoStartEnabled(boolean enabled)
    {
        // commit writes synchronously, so the value is stored by the time the method returns.
        SharedPreferences.Editor editor = SettingsDialogFragmentHolder.getPreferences().edit();
        editor.putBoolean("auto_start", enabled);
        editor.commit();
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (SettingsDialogFragmentHolder.getPreferences().getBoolean("auto_start", false))
        {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action))
            {
	   			Intent autoStart = new Intent(context, ActivityMainActivity.class);
                // A receiver's context is not an activity, so NEW_TASK is needed to start one, and
                // CLEAR_TASK drops any existing task for it so the screen opens fresh. The other
                // branch launches it the same way.
                autoStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	   			context.startActivity(autoStart);
            }
            else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
            {
	   			Intent autoStart = new Intent(context, ActivityMainActivity.class);
                autoStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	   			context.startActivity(autoStart);
            }
        }
    }
}

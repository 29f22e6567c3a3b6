/*
 * Keeps a watchdog thread that checks every five seconds whether a process named after the app's
 * package is running. If none is and "auto_start" is true, it relaunches the main activity,
 * backing off between relaunches. restartDelayMs and lastRestartTime are shared by the service and
 * its thread. onStartCommand starts the thread once, and onDestroy asks it to stop.
 */
package com.pelvilor.autostart;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;

import java.util.List;

import ka.SettingsDialogFragmentHolder;

public class PelvilorAutoStartService extends Service
{
	public static final int UNSET_STATE = 0;

	@Override
	public final IBinder onBind(Intent intent)
	{
		return null;
	}

	public WatchdogThread watchdog;

	public final class WatchdogThread extends Thread
	{
		/**
		 * volatile so that onDestroy's write from the main thread reaches the loop, which then
		 * exits after its current sleep.
		 */
		public volatile boolean running = true;

		@Override
		public final void run()
		{
			while (running)
			{
				ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

				List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();

				boolean appIsRunning = false;

				for (int i = 0; i < procInfos.size(); i++)
				{
					if (procInfos.get(i).processName.equals(getApplicationContext().getPackageName()))
					{
						appIsRunning = true;
						break;
					}
				}

				if (!appIsRunning)
				{
					boolean shouldRestart = false;

					if (SettingsDialogFragmentHolder.getPreferences().getBoolean("auto_start", false))
					{
						// lastRestartTime starts at 0, so the first check relaunches at once. For
						// example, the delay starts at 5 s, a relaunch raises it to 10 s, and a
						// check 10 s later relaunches again and raises it to 20 s. A gap of at
						// least twice the delay resets it to 5 s.
						long elapsedTime = System.currentTimeMillis() - lastRestartTime;

						if (elapsedTime >= restartDelayMs * 2)
						{
							restartDelayMs = 5 * 1000;
						}

						if (elapsedTime >= restartDelayMs)
						{
							// Double the delay between restarts, up to five minutes
							if (restartDelayMs < 5 * 60 * 1000)
							{
								restartDelayMs = restartDelayMs + restartDelayMs;
							}

							shouldRestart = true;
						}
					}

					if (shouldRestart)
					{
						final Intent autoStart = new Intent(getApplicationContext(), ActivityMainActivity.class);
						autoStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						autoStart.putExtra("PelvilorAutoStartService", "auto_restart_in_progress");

						SharedPreferences.Editor editor = SettingsDialogFragmentHolder.getPreferences().edit();
						// Committed before startActivity, so the flag is already stored when the
						// launch begins.
						editor.putBoolean("auto_restart_in_progress", true);
						editor.commit();

						getApplicationContext().startActivity(autoStart);
						lastRestartTime = System.currentTimeMillis();
					}
				}

				try
				{
					Thread.sleep(checkIntervalMs);
				}
				catch (InterruptedException e)
				{
					// An interrupt only prints the trace; the loop keeps running while running is
					// true.
					e.printStackTrace();
				}
			}
		}
	}
	public final int checkIntervalMs = 5 * 1000;
	public int restartDelayMs = 5 * 1000;
	public long lastRestartTime;

	@Override
	public final void onCreate()
	{
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		// One watchdog a service: a repeated start leaves the running one watching.
		if (watchdog == null)
		{
			watchdog = new WatchdogThread();
			watchdog.start();
		}

		// START_STICKY has the system recreate the service after it is killed, which calls
		// onStartCommand again.
		return START_STICKY;
	}

	@Override
	public final void onDestroy()
	{
		if (watchdog != null)
		{
			watchdog.running = false;
		}
	}
}

/*
 * Holds this device's push setup: the context and the primary and secondary servers. Creating a
 * registrar makes it the static push-token listener of PelvilorADMMessageHandler, replacing any
 * earlier one. The static register stores a token in the default shared preferences and uses none
 * of the instance's fields.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * This device's push registration: the push servers (primary, then secondary) that a
 * TokenRegistrationTask sends each token to. The newest registrar takes the Amazon registrations.
 */
public class PushRegistrar implements PelvilorADMMessageHandler.PushTokenListener
{

   public final Context context;
   /**
    * Set once per instance; the fields are final.
    */
   public final String primary;
   public final String secondary;

   public PushRegistrar(Context context, String primary, String secondary)
   {
      this.context = context;
      this.primary = primary;
      this.secondary = secondary;
      // The static field keeps only one listener, so the instance created last receives the
      // callbacks.
      PelvilorADMMessageHandler.listener = this;
   }

   /**
    * Keeps the newest push token in the app's preferences ("pushToken").
    */
   public static void register(Context context, String token)
   {
      // apply() writes asynchronously and replaces any earlier value under "pushToken".
      PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pushToken", token).apply();
   }
}

/*
 * Handles Amazon Device Messaging callbacks: a new registration id is sent to the push backend
 * through the static listener, and an incoming intent becomes a notification when its "u" extra
 * names the last logged-in user. The listener must be set beforehand and must be a PushRegistrar,
 * since onRegistered casts it. The nested Receiver routes ADM intents to this handler class.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import eb.AppUtils;

import push.NotificationHelper;
import push.TokenRegistrationTask;

public class PelvilorADMMessageHandler extends ADMMessageHandlerBase
{

   /**
    * Listener for push token events.
    */
   public interface PushTokenListener
   {

   }

   /**
    * The listener, or null, to use for token events.
    */
   public static PushTokenListener listener;

   public PelvilorADMMessageHandler()
   {
      super("PelvilorADMMessageHandler");
   }

   @Override
   public final void onRegistered(String newRegistrationId)
   {
      PushTokenListener l = listener;
      if (l != null) {
         PushRegistrar registrar = (PushRegistrar)l;
         // Tags the id "amazon", where the Firebase service passes "google" for its tokens.
         new TokenRegistrationTask(registrar, newRegistrationId,
                 "amazon").start();
      }
   }

   @Override
   public final void onUnregistered(String registrationId)
   {
      PushTokenListener l = listener;
      if (l != null) {
         l.getClass();
      }
   }

   @Override
   public final void onMessage(Intent intent)
   {

      String TAG = NotificationHelper.tag;

      SharedPreferences appsettings = PreferenceManager.getDefaultSharedPreferences(this);

      // A true "ActivityCameraActive" preference suppresses all notifications; a missing key
      // counts as inactive.
      boolean activityRunning = appsettings.getBoolean("ActivityCameraActive", false);

      //If the camera activity is not active show notification
      if (!activityRunning) {
         Bundle bundle = intent.getExtras();

         String lastUserName = appsettings.getString("lastLoggedInUser", "null");

         if (!bundle.isEmpty()) {
            // Both branches parse the extras the same way: the part of "u" before the first dot
            // must equal the stored last user for the "alert" text to be shown. The stored user
            // set is not consulted here.
            if (AppUtils.hasAdmClass()) {
               String topicSubscription = bundle.getString("u");
               String displayMessage = bundle.getString("alert");

               if (topicSubscription != null) {
                  // Index 1 is read, so a "u" value with no dot throws
                  // ArrayIndexOutOfBoundsException.
                  String[] topicParts = topicSubscription.split("\\.");
                  String device = topicParts[1];

                  if (lastUserName != null && !lastUserName.equals("null") && lastUserName.equals(topicParts[0])) {
                     NotificationHelper.showNotification(this, displayMessage, topicSubscription);
                  }
               }

            } else {
               String topicSubscription = bundle.getString("u");
               String displayMessage = bundle.getString("alert");

               if (topicSubscription != null) {
                  String[] topicParts = topicSubscription.split("\\.");
                  String device = topicParts[1];

                  if (lastUserName != null && !lastUserName.equals("null") && lastUserName.equals(topicParts[0])) {

                     NotificationHelper.showNotification(this, displayMessage, topicSubscription);
                  }
               }
            }
         }
      }
   }

   @Override
   public final void onRegistrationError(String error)
   {
      PushTokenListener l = listener;
      if (l != null) {
         l.getClass();
      }
   }

   /**
    * Receiver that hands ADM messages to this handler.
    */
   public static class Receiver extends ADMMessageReceiver
   {

      public Receiver()
      {
         // Passing the handler class lets the base receiver forward each ADM intent to
         // PelvilorADMMessageHandler.
         super(PelvilorADMMessageHandler.class);
      }
   }
}

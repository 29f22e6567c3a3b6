/*
 * Receives Firebase Cloud Messaging callbacks: a refreshed token is registered with the push
 * backend, and a data message becomes a notification only when it targets a user stored in default
 * shared preferences. Registration runs only when both domains in PushCredentials.instance are
 * set; it calls PushRegistrar.register, then starts a TokenRegistrationTask tagged "google".
 * Messages are matched on the part of "u" before the first dot.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import push.NotificationHelper;
import push.TokenRegistrationTask;

import v8.PushCredentials;

public class FCMMessagingService extends FirebaseMessagingService
{

   @Override
   public final void onNewToken(String token)
   {
      PushCredentials credentials = PushCredentials.instance;

      String primaryDomain = credentials.primary;
      String secondaryDomain = credentials.secondary;
      boolean primaryDomainNonEmpty = primaryDomain != null && !primaryDomain.isEmpty();
      boolean secondaryDomainNonEmpty = secondaryDomain != null && !secondaryDomain.isEmpty();
      // Both domains must be non-null and non-empty; otherwise nothing is registered here.
      if (primaryDomainNonEmpty && secondaryDomainNonEmpty) {
         Context context = PelvilorApplication.getContext();
         // Create the push registrar
         PushRegistrar registrar = new PushRegistrar(context, primaryDomain,
                 secondaryDomain);
         PushRegistrar.register(context, token);
         TokenRegistrationTask task = new TokenRegistrationTask(registrar,
                 token, "google");
         task.start();
      }
   }

   @Override
   public final void onMessageReceived(RemoteMessage remoteMessage)
   {
      String message = remoteMessage.getFrom();

      // Only data payloads drive notifications; a notification-only message shows nothing here.
      if (remoteMessage.getData().size() > 0) {
         Map<String, String> payloadData = remoteMessage.getData();
         String TAG = NotificationHelper.tag;

         SharedPreferences appsettings = PreferenceManager.getDefaultSharedPreferences(PelvilorApplication.getContext());
         // The fallback is the literal string "null", which the check below treats like a missing
         // user.
         String lastUserName = appsettings.getString("lastLoggedInUser", "null");
         String topicSubscription = payloadData.getOrDefault("u", null);
         String displayMessage = payloadData.getOrDefault("alert", null);

         if (topicSubscription != null) {


            // split takes a regex, so the dot is escaped: "user1.cam2" gives ["user1", "cam2"].
            // Index 1 is read, so a value with no dot throws ArrayIndexOutOfBoundsException.
            String[] topicParts = topicSubscription.split("\\.");
            String device = topicParts[1];

            if (lastUserName != null && !lastUserName.equals("null") && lastUserName.equals(topicParts[0])) {

               NotificationHelper.showNotification(PelvilorApplication.getContext(),displayMessage, topicSubscription);

            } else {
               // Any name in the stored set equal to the first segment shows the notification; a
               // set holds no duplicates, so it fires at most once.
               Set<String> lastUserNameSet = appsettings.getStringSet("lastLoggedInUsers", null);
               if (lastUserNameSet != null) {
                  for (String username : lastUserNameSet) {
                     if (username.equals(topicParts[0])) {

                        NotificationHelper.showNotification(PelvilorApplication.getContext(), displayMessage, topicSubscription);

                     }
                  }
               }
            }
         }
      }

      // Check if message contains a notification payload.
      RemoteMessage.Notification notification = remoteMessage.getNotification();
      if (notification != null) {
         String body = remoteMessage.getNotification().getBody();

      }
   }
}

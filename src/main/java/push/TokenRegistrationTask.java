/*
 * Runs off the UI thread to send the push token for the remembered users, trying the primary
 * server and then the secondary. The first server that accepts ends the attempt, and the push
 * servers it names are stored in PushCredentials.
 */
package push;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelvilor.manythingviewer.Classes.PushRegistrar;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ka.HttpClient;
import v8.PushCredentials;

/**
 * Sends a push token and its provider ("google" or "amazon") for the stored users to the primary push
 * server, or to the secondary one when the primary can't take it, and keeps the push servers it answers.
 */
public class TokenRegistrationTask extends Thread
{

   private final PushRegistrar registrar;
   private final String token;
   private final String provider;

   public TokenRegistrationTask(PushRegistrar registrar, String token, String provider)
   {
      this.registrar = registrar;
      this.token = token;
      this.provider = provider;
   }

   @Override
   public void run()
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registrar.context);
      // A LinkedHashSet puts the last logged-in user first and drops that user's duplicate from
      // the stored set.
      Set<String> users = new LinkedHashSet<>();
      String last = prefs.getString("lastLoggedInUser", null);
      if (last != null) users.add(last);
      users.addAll(prefs.getStringSet("lastLoggedInUsers", new HashSet<>()));
      // Without any remembered user nothing is registered.
      if (users.isEmpty()) return;

      HashMap<String, String> form = new HashMap<>();
      form.put("token", token);
      form.put("provider", provider);
      form.put("users", TextUtils.join(",", users));
      // The secondary is tried only when the primary does not answer ok. When both fail, nothing
      // is stored.
      for (String server : new String[]{registrar.primary, registrar.secondary}) {
         HttpClient.UploadResult result = HttpClient.request(server, "POST", form, null, null);
         if (!result.ok) continue;
         try {
            JSONObject json = new JSONObject(result.body);
            // A key missing from the reply keeps the registrar's own server address.
            PushCredentials.instance.primary = json.optString("primary", registrar.primary);
            PushCredentials.instance.secondary = json.optString("secondary", registrar.secondary);
         } catch (Exception e) {
            e.toString();
         }
         // The task returns after the first ok reply, even if its body was not valid JSON.
         return;
      }
   }
}

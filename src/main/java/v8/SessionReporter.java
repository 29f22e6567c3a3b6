/*
 * Posts a session record to the recorder's "session" address on an AsyncTask background thread.
 * The record holds ActivityCamera's session start, the app version, the device model and the OS
 * release. The server's reply string is the task's result; any failure, including building the
 * address, yields null.
 */
package v8;

import android.os.AsyncTask;
import android.os.Build;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

import eb.AppUtils;

import ka.HttpClient;

import org.json.JSONObject;

/**
 * Reports a recording session's start to the server.
 */
public class SessionReporter {

    public static class ReportTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject session = new JSONObject();
                session.put("startt", ActivityCamera.sessionStartSeconds);
                session.put("app_version", AppUtils.getAppVersion());
                session.put("device_model", Build.MODEL);
                session.put("os_version", Build.VERSION.RELEASE);
                return HttpClient.request(StatusMonitor.recorderUrl("session"), "POST", session.toString());
            } catch (Exception exception) {
                return null;
            }
        }
    }
}

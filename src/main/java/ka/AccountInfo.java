/*
 * Holds the account's plan data as public fields, which AppSession.loadAccount fills from the
 * reply's accountInfo object through parse. Plan groups the retention age and the cloud seat
 * count. RefreshTask reloads the whole session account on a background thread.
 */
package ka;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The account's plan: provider, state, camera counts, recording length and payment dates.
 */
public class AccountInfo {

    public String provider, previousProvider, accountState, betaState, changeDate;
    public int cameras, currentCameraCount, targetCameraCount;
    public long recordingDurationMs, trialRemainingMs, downgradeTime, paymentStart, paymentEnd;
    /** Days of cloud recording by camera count. */
    public Map<Integer, Integer> cameraLevels = new HashMap<>();
    public Plan plan = new Plan();

    public static class Plan {
        public long maxAge;
        public int cloudSeats;
    }

    public interface RefreshCallback {
    }

    /** Reloads the account from the server in the background. */
    public class RefreshTask extends AsyncTask<String, Void, Boolean> {
        public final RefreshCallback callback;

        public RefreshTask(RefreshCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return AppSession.instance.loadAccount();
        }
    }

    public void parse(JSONObject json) {
        // Each opt call uses the field's current value as its default. A key missing from json
        // leaves the field as it was, so repeated calls layer newer data over older.
        provider = json.optString("provider", provider);
        accountState = json.optString("accountState", accountState);
        betaState = json.optString("betaState", betaState);
        changeDate = json.optString("changeDate", changeDate);
        cameras = json.optInt("cameras", cameras);
        currentCameraCount = json.optInt("currentCameraCount", currentCameraCount);
        targetCameraCount = json.optInt("targetCameraCount", targetCameraCount);
        recordingDurationMs = json.optLong("recordingDurationMs", recordingDurationMs);
        trialRemainingMs = json.optLong("trialRemainingMs", trialRemainingMs);
        downgradeTime = json.optLong("downgradeTime", downgradeTime);
        paymentStart = json.optLong("paymentStart", paymentStart);
        paymentEnd = json.optLong("paymentEnd", paymentEnd);
        plan.maxAge = json.optLong("maxAge", plan.maxAge);
        plan.cloudSeats = json.optInt("cloudSeats", plan.cloudSeats);
        // cameraLevels is replaced only when the object is present. Its string keys become Integer
        // keys, so {"4": 30} stores 4 -> 30. A key that is not a number makes Integer.valueOf
        // throw NumberFormatException.
        JSONObject levels = json.optJSONObject("cameraLevels");
        if (levels != null) {
            cameraLevels.clear();
            for (Iterator<String> it = levels.keys(); it.hasNext(); ) {
                String key = it.next();
                cameraLevels.put(Integer.valueOf(key), levels.optInt(key));
            }
        }
    }
}

/*
 * Delivers JSON messages to the server in order, on one background thread. MessageFactory builds
 * the envelope and send queues it on the executor. Each task first retries the held-back messages,
 * then posts the new one through post. A message that fails with keep set waits in pending for the
 * next send. All pending access happens on the single sender thread, so no locking is needed.
 */
package messaging;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ka.AppSession;
import ka.HttpClient;

/**
 * Sends typed messages to the cloud for the logged-in account, in order, off the calling thread.
 */
public class MessageClient {

    /**
     * A single daemon thread runs every send task one after another. This keeps messages in order
     * and keeps pending on one thread, and it does not keep the process alive.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "MessageClient");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Messages the server did not take, oldest first; read and changed only on the sender thread.
     */
    private final List<JSONObject> pending = new ArrayList<>();

    public static class MessageFactory {
        /**
         * Wraps info as {type, info, time}; a null info becomes an empty object, and time is the
         * wall clock in milliseconds when the message is built.
         */
        public static JSONObject create(String type, JSONObject info) {
            JSONObject message = new JSONObject();
            try {
                message.put("type", type);
                message.put("info", info != null ? info : new JSONObject());
                message.put("time", System.currentTimeMillis());
            } catch (JSONException e) {
                e.toString();
            }
            return message;
        }
    }

    /** keep: a message the server did not take is kept and sent again, in order, with the next one. */
    public void send(JSONObject message, boolean keep) {
        // The held messages are retried from the head and stop at the first failure, so order
        // holds. For example, with pending [A] and A failing again, the new message B is not
        // tried, and with keep it becomes [A, B].
        sender.execute(() -> {
            while (!pending.isEmpty() && post(pending.get(0))) pending.remove(0);
            // The new message is posted only once nothing older is waiting. Without keep, a failed
            // or skipped message is dropped.
            if (pending.isEmpty() && post(message)) return;
            if (keep) pending.add(message);
        });
    }

    /**
     * Any failure, whether an exception or a reply that is not ok, counts as not taken and returns
     * false. A null token is sent as the text "null".
     */
    private static boolean post(JSONObject message) {
        AppSession session = AppSession.instance;
        try {
            String url = session.serverUrl + "/message?token=" + URLEncoder.encode(String.valueOf(session.token), "UTF-8");
            return HttpClient.request(url, "POST", message, null, "application/json").ok;
        } catch (Exception e) {
            return false;
        }
    }
}

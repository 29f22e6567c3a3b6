/*
 * Runs one background status thread that, every pollMillis or sooner when woken, posts queued
 * events, polls commands through CommandReceiver, records how long those two steps took, and
 * uploads queued files. Other threads feed it through sendEvent and queueFile. The events object
 * serves both as the lock for the event list and as the monitor the thread waits on, while
 * uploadQueue is locked on itself. Uploads depend on PushCredentials having been refreshed,
 * because the key prefix, signature and uid come from there.
 */
package v8;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eb.AppUtils;

import ka.AppSession;
import ka.HttpClient;
import ka.SettingsPreferenceLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Telemetry of the app to its server: queues status events, polls the recorder's commands and
 * uploads recorded files with their metadata, all from one status thread.
 */
public class StatusMonitor {

    /** Time between two rounds of the status thread. */
    public static long pollMillis = 2000L;
    /** The app's one monitor (HomeActivity.getStatusMonitor()). */
    public static StatusMonitor instance = new StatusMonitor();

    /** Builds status events: {type, time (ms), uid, value {...}}. */
    public static class EventFactory {

        public static JSONObject create(String type) {
            JSONObject event = new JSONObject();
            try {
                event.put("type", type);
                event.put("time", System.currentTimeMillis());
                // When uid is still null, org.json's put removes the key instead of storing it, so
                // events created before the credentials arrive carry no uid.
                event.put("uid", PushCredentials.instance.uid);
                event.put("value", new JSONObject());
            } catch (Exception exception) {
                exception.toString();
            }
            return event;
        }

        public static JSONObject create(String type, Object... keysAndValues) {
            JSONObject event = create(type);
            try {
                // Arguments are read as key, value pairs, and an odd trailing argument is ignored;
                // for example, ("a", 1, "b") gives value {a:1}. A key that is not a String stops
                // the filling at that pair, because the exception is caught and the partly filled
                // event is returned.
                for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                    event.getJSONObject("value").put((String) keysAndValues[i], keysAndValues[i + 1]);
                }
            } catch (Exception exception) {
                exception.toString();
            }
            return event;
        }

        public JSONObject createSessionStart() {
            // startt is in seconds, while the envelope's time is in milliseconds.
            return create("session", "action", "start", "startt", System.currentTimeMillis() / 1000,
                    "device_model", android.os.Build.MODEL);
        }

        public JSONObject createMovement(double immediate, double past) {
            return create("movement", "immediate", immediate, "past", past);
        }

        public JSONObject createMessage(String message) {
            return create("message", "message", message);
        }

        public JSONObject createMotionSample(long elapsed, long rawLuma, long decimalLuma,
                                             float immediateThreshold, float historicalThreshold) {
            return create("motion_sample", "elapsed", elapsed, "rawLuma", rawLuma, "decimalLuma", decimalLuma,
                    "immediateThreshold", (double) immediateThreshold, "historicalThreshold", (double) historicalThreshold);
        }
    }

    /** One round after another: send events, apply commands, upload files. */
    public class StatusThread extends Thread {
        /**
         * Cleared when the loop ends, which lets start create a fresh thread.
         */
        public volatile boolean running;

        @Override
        public void run() {
            // A thread also stops when statusThread no longer points to it, so replacing the field
            // retires the old loop after its current round.
            while (running && statusThread == this) {
                long start = System.currentTimeMillis();
                sendQueuedEvents();
                commandReceiver.poll();
                // The measured time covers sending events and polling commands only, not the
                // uploads that follow.
                RecordingScheduler.networkQuality = (int) (System.currentTimeMillis() - start);
                uploadQueuedFiles();
                synchronized (events) {
                    try {
                        // Waiting on events releases its lock, so sendEvent and queueFile can wake
                        // the loop early with notifyAll; otherwise the next round begins after
                        // pollMillis.
                        events.wait(pollMillis);
                    } catch (InterruptedException exception) {
                        return;
                    }
                }
            }
            running = false;
        }
    }

    /**
     * Besides building events, this object is the lock that guards pendingEvents and the monitor
     * the status thread waits on.
     */
    public EventFactory events = new EventFactory();
    public SettingsPreferenceLoader settingsLoader;
    public int finalMax;
    public StatusThread statusThread;
    public CommandReceiver commandReceiver = new CommandReceiver(this);
    public boolean connected;
    public final List<JSONObject> pendingEvents = new ArrayList<>();
    /** Queued files: path of each recording's .dat → its type. */
    public final Map<String, Integer> uploadQueue = new LinkedHashMap<>();

    public static File getDirectory(String name) throws FileNotFoundException {
        File directory = new File(PelvilorApplication.getContext().getFilesDir(), name);
        // A directory that is missing and cannot be created is reported as FileNotFoundException,
        // the exception callers already handle for files.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new FileNotFoundException(directory.getPath());
        }
        return directory;
    }

    /** Address of a recorder call on the app's server, with the account's token and uid and this phone's id. */
    public static String recorderUrl(String path) throws Exception {
        AppSession session = AppSession.instance;
        String uid = PushCredentials.instance.uid;
        // String.valueOf turns a null token or uid into the text "null" rather than throwing.
        return session.serverUrl + "/recorder/" + path + "?token=" + URLEncoder.encode(String.valueOf(session.token), "UTF-8")
                + "&uid=" + URLEncoder.encode(String.valueOf(uid), "UTF-8")
                + "&client=" + URLEncoder.encode(String.valueOf(AppUtils.getClientUid()), "UTF-8");
    }

    public void start() {
        // A new thread is created only when none exists or the last one has stopped, so repeated
        // start calls do not create duplicates.
        if (statusThread == null || !statusThread.running) {
            statusThread = new StatusThread();
            // running must be true before the thread starts, or the loop condition fails at once
            // and the thread exits.
            prepareStatusThread();
            statusThread.start();
        }
    }

    public void prepareStatusThread() {
        if (statusThread != null) {
            statusThread.running = true;
            // Made a daemon so this thread alone does not keep the process running.
            statusThread.setDaemon(true);
        }
    }

    public void sendEvent(JSONObject event, boolean important) {
        synchronized (events) {
            pendingEvents.add(event);
            // The queue is capped at 500 by dropping the oldest event, so a long outage keeps only
            // the newest 500.
            if (pendingEvents.size() > 500) {
                pendingEvents.remove(0);
            }
            // Unimportant events wait for the next regular round; important ones wake the thread
            // at once.
            if (important) {
                events.notifyAll();
            }
        }
    }

    public void sendQueuedEvents() {
        JSONArray batch;
        synchronized (events) {
            if (pendingEvents.isEmpty()) {
                return;
            }
            // The list is copied under the lock, and the POST runs outside it, so producers are
            // not held up by the network.
            batch = new JSONArray(pendingEvents);
        }
        try {
            if (HttpClient.request(recorderUrl("status"), "POST", new JSONObject().put("events", batch), null,
                    "application/json").ok) {
                synchronized (events) {
                    // Only as many entries as were sent are cleared, so events added during the
                    // POST stay queued; Math.min guards against the list having become shorter
                    // than the batch.
                    pendingEvents.subList(0, Math.min(batch.length(), pendingEvents.size())).clear();
                }
            }
        } catch (Exception exception) {
            exception.toString();
        }
    }

    /** Deletes the oldest recordings (MP4 and metadata) and forgets their uploads. */
    public void freeDiskSpace(int count) {
        try {
            File[] files = getDirectory("mp4files").listFiles();
            if (files == null) {
                return;
            }
            // Files are sorted by path name, and the first count entries are removed; for example,
            // count 2 with 100.dat, 200.dat and 300.dat removes 100 and 200, and a count of 0 or
            // less removes nothing.
            Arrays.sort(files);
            for (int i = 0; i < Math.min(count, files.length); i++) {
                String base = files[i].getName().replace(".dat", "");
                // The MP4 has the same base name in the "mp4" directory and is deleted before its
                // .dat.
                new File(getDirectory("mp4"), base + ".mp4").delete();
                synchronized (uploadQueue) {
                    // Recordings are queued under their .dat path, so removing that path cancels a
                    // pending upload of a file that is about to be deleted.
                    uploadQueue.remove(files[i].getPath());
                }
                files[i].delete();
            }
        } catch (FileNotFoundException exception) {
            exception.toString();
        }
    }

    public void addAlertInfo(long alertId, String fileName, JSONObject metadata) throws org.json.JSONException {
        JSONObject alert = new JSONObject();
        alert.put("id", alertId);
        alert.put("file", fileName);
        // finalMax is written as at least two lowercase hex digits; for example, 10 becomes "0a".
        alert.put("smx", String.format("%02x", finalMax));
        // Stored under "alert" in the caller's metadata, replacing any earlier alert entry.
        metadata.put("alert", alert);
    }

    /** Queues a file for upload: type 3 = a recording, by the path of its .dat metadata; 1 = a still. */
    public void queueFile(int type, String path) {
        synchronized (uploadQueue) {
            uploadQueue.put(path, type);
        }
        synchronized (events) {
            // notifyAll must be called while holding the events monitor; it wakes the status
            // thread so the upload starts without waiting out pollMillis.
            events.notifyAll();
        }
    }

    public void addTimelineEvent(int type, long timeMillis, String label, boolean stills) {
        sendEvent(EventFactory.create("timeline", "kind", type, "time", timeMillis, "label", label, "stills", stills), true);
    }

    public void notifyRecordingIntent(boolean stopping) {
        sendEvent(EventFactory.create("recording", "action", stopping ? "stop_intent" : "start_intent"), true);
    }

    public void onRecordingStopped() {
        // Not important, so it is sent with the next regular round.
        sendEvent(EventFactory.create("recording", "action", "stopped"), false);
    }

    public void onConnected() {
        connected = true;
        sendEvent(EventFactory.create("connection", "action", "connected"), true);
    }

    public void uploadQueuedFiles() {
        List<String> paths;
        synchronized (uploadQueue) {
            // The paths are copied so the lock is not held during uploads; files queued meanwhile
            // wait for the next round.
            paths = new ArrayList<>(uploadQueue.keySet());
        }
        for (String path : paths) {
            try {
                Integer type;
                synchronized (uploadQueue) {
                    // Read again for each path because freeDiskSpace may have removed the entry; a
                    // null type then goes to uploadFile, whose missing-file check returns true and
                    // drops the entry.
                    type = uploadQueue.get(path);
                }
                // An entry leaves the queue only when the upload returns true; false keeps it for
                // the next round.
                if (type != null && type == 3 ? uploadRecording(new File(path)) : uploadFile(new File(path))) {
                    synchronized (uploadQueue) {
                        uploadQueue.remove(path);
                    }
                }
            } catch (Exception exception) {
                // kept for the next round
                exception.toString();
            }
        }
    }

    /** Posts the MP4 (when there is one) and then its .dat; both are deleted once stored. */
    public boolean uploadRecording(File metadataFile) throws Exception {
        if (!metadataFile.exists()) {
            // A missing metadata file counts as done, so its entry leaves the queue.
            return true;
        }
        JSONObject metadata = new JSONObject(new String(readFile(metadataFile), "UTF-8"));
        PushCredentials credentials = PushCredentials.instance;
        if (credentials.uploadSignature.uploadUrl == null) {
            // Without an upload URL from the credentials, nothing is posted and the entry stays
            // queued.
            return false;
        }
        // endt in the metadata is in milliseconds, while the key uses seconds; for example, endt
        // 5000 gives endTime 5 and keys keyPrefix + "5.mp4" and keyPrefix + "5.dat".
        long endTime = metadata.optLong("endt") / 1000;
        String key = UploadSignature.buildKey(endTime, credentials.keyPrefix);
        File video = new File(getDirectory("mp4"), metadataFile.getName().replace(".dat", ".mp4"));
        if (video.exists()) {
            // The video goes first and is deleted once stored; if the .dat post then fails, the
            // retry finds no MP4 and sends only the .dat.
            if (!post(credentials, key + ".mp4", video, endTime)) {
                return false;
            }
            video.delete();
        }
        if (!post(credentials, key + ".dat", metadataFile, endTime)) {
            return false;
        }
        metadataFile.delete();
        return true;
    }

    /** A still (type 1): the file alone, named by its time in ms. */
    public boolean uploadFile(File file) throws Exception {
        PushCredentials credentials = PushCredentials.instance;
        if (!file.exists()) {
            return true;
        }
        if (credentials.uploadSignature.uploadUrl == null) {
            return false;
        }
        String name = file.getName();
        // The part of the name before the first dot is read as milliseconds; for example, 5000.jpg
        // gives endTime 5 and the key keyPrefix + "5.jpg". A name without a dot or without a
        // number there throws, and the caller keeps the entry queued.
        long endTime = Long.parseLong(name.substring(0, name.indexOf('.'))) / 1000;
        if (!post(credentials, UploadSignature.buildKey(endTime, credentials.keyPrefix) + name.substring(name.indexOf('.')),
                file, endTime)) {
            return false;
        }
        file.delete();
        return true;
    }

    /** S3-style browser POST: the signed policy fields, then the file; any 2xx means stored. */
    public static boolean post(PushCredentials credentials, String key, File file, long endTime) throws Exception {
        UploadSignature signature = credentials.uploadSignature;
        HashMap<String, String> fields = new HashMap<>();
        fields.put("AWSAccessKeyId", signature.accessKeyId);
        fields.put("acl", "private");
        fields.put("key", key);
        fields.put("policy", signature.policy);
        fields.put("signature", signature.signature);
        // Token, file size, stream name and end time go in one form field as a JSON string.
        fields.put("x-amz-meta-videodata", new JSONObject().put("token", AppSession.instance.token)
                .put("filesize", file.length()).put("streamname", credentials.streamName).put("endt", endTime).toString());
        return HttpClient.upload(signature.uploadUrl, "POST", file, null, fields, null).ok;
    }

    public static byte[] readFile(File file) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read no longer returns a positive count, and returns the
            // whole file as one array.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}

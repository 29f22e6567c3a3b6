/*
 * Drives the install steps through InstallNavigator. It keeps the Wi-Fi entry, looks up the cloud
 * ID, writes the Wi-Fi and owner into the device shadow and connects; when the shadow is accepted,
 * it pairs the device and fills the queue. Lookups and pairing run on their own threads and post
 * their results to a main-looper handler, so those navigator calls happen on the main thread.
 * attach must come before any step, and destroy detaches from the IoT client.
 */
package install;

import android.os.Handler;
import android.os.Looper;

import com.pelvilor.manythingviewer.Classes.iot.model.AwsIotShadow;
import com.pelvilor.manythingviewer.Classes.iot.model.CaLink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import awsiot.AwsIotClient;
import devicequeue.DeviceQueue;
import session.SessionProvider;

/**
 * The install flow: Wi-Fi details, cloud ID, the device looked up on the server (search), its shadow
 * told the Wi-Fi and the account over IoT (connect), the device added to the account (pairing), the
 * devices added (queue), complete. A failed step shows the failure step; a refused session asks
 * for a new log in.
 */
public class InstallPresenter implements InstallContract, AwsIotClient.Listener {
    public final SessionProvider session;
    public final AwsIotClient iotClient;
    public final DeviceQueue queue;
    public final InstallDownloadManager downloads;
    public InstallNavigator navigator;
    public String ssid, password, cloudId;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by the first accepted shadow and cleared by submitCloudId; it stops a second pairing and
     * any later connection failure from counting.
     */
    private boolean pairing;

    public InstallPresenter(SessionProvider session, AwsIotClient iotClient, DeviceQueue queue, InstallDownloadManager downloads) {
        this.session = session;
        this.iotClient = iotClient;
        this.queue = queue;
        this.downloads = downloads;
        // Shadow and connection callbacks arrive here from construction on.
        iotClient.listener = this;
    }

    @Override
    public void attach(InstallNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void submitWifi(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        // The Wi-Fi details are only kept here; they go to the device once its cloud ID is found.
        navigator.showEnterCloudIdStep(true);
    }

    @Override
    public void submitCloudId(final String id) {
        // Trimmed, so stray spaces do not break the lookup.
        cloudId = id.trim();
        pairing = false;
        navigator.showSearch();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CaLink link = session.findDevice(cloudId);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null link counts as a failed step.
                        if (link == null) {
                            failed();
                            return;
                        }
                        navigator.showConnect();
                        try {
                            // The owner is the session's user ID as text; the shadow is written
                            // before connecting with the link.
                            iotClient.update(new JSONObject().put("wifi", new JSONObject().put("ssid", ssid).put("password", password))
                                    .put("owner", String.valueOf(session.session.userId)));
                        } catch (JSONException e) {
                            e.toString();
                        }
                        iotClient.connect(link);
                    }
                });
            }
        }, "InstallSearch").start();
    }

    /** The device took the Wi-Fi and the owner: it is added to the account. */
    @Override
    public void onShadowAccepted(AwsIotShadow shadow) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Skipped once pairing has started or when no screen is attached.
                if (pairing || navigator == null) return;
                pairing = true;
                navigator.showPairing();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final JSONArray names = session.pair(cloudId);
                        // Names join the queue on the pairing thread, before the result is posted;
                        // a null array means pairing failed.
                        for (int i = 0; names != null && i < names.length(); i++) queue.add(names.optString(i));
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (names == null) failed();
                                else navigator.showDeviceQueue(queue);
                            }
                        });
                    }
                }, "InstallPairing").start();
            }
        });
    }

    @Override
    public void onConnectFailed() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!pairing) failed();
            }
        });
    }

    private void failed() {
        // A session that needs a new log-in leaves for the device list instead of the failure
        // step.
        if (session.session.loginRequired) navigator.openDeviceList();
        else navigator.showFailure();
    }

    @Override
    public void retry() {
        navigator.showEnterCloudId();
    }

    @Override
    public void done() {
        navigator.showComplete();
    }

    @Override
    public void openCameras() {
        navigator.openDeviceList();
    }

    public void destroy() {
        iotClient.listener = null;
        iotClient.statusCallback = null;
        iotClient.disconnect();
        // Drops results still waiting in the handler, so none of them reaches the navigator.
        main.removeCallbacksAndMessages(null);
    }
}

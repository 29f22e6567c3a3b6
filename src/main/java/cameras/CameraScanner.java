/*
 * The scan runs in startScan on the caller's thread. It reads the range, expands it with
 * addresses, and for each address fetches "/ipcam/info" with get, parsing the reply as a JSON
 * array of cameras that are passed one by one to onCameraFound. Addresses that fail, time out or
 * return something other than an array are skipped without a report. The volatile scanning flag is
 * shared with stopScan, which another thread may call; the loop checks it before each address and
 * each camera, so a stop takes effect once the request in progress ends.
 */
package cameras;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Looks for cameras on the local network: asks each address of the scan range for the cameras it
 * serves. The range is a setting, the preference (or system property) "cameraScanRange": a comma
 * separated list of "host[-lastOctet][:port]", e.g. "192.0.2.10-20:80". Without it nothing is probed.
 */
public class CameraScanner
{
    public final Context context;
    public final CameraScanListener listener;
    /**
     * Volatile so that a stop set on another thread is seen by the scanning thread without
     * locking.
     */
    public volatile boolean scanning;

    public CameraScanner(Context context, CameraScanListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /** Blocks until every address of the range has answered or failed, or until stopScan. */
    public void startScan()
    {
        scanning = true;
        listener.onScanStarted();
        // An empty setting yields no addresses, so the listener gets onScanStarted and then
        // onScanComplete straight away.
        String range = PreferenceManager.getDefaultSharedPreferences(context).getString("cameraScanRange", System.getProperty("cameraScanRange", ""));
        for (String address : addresses(range))
        {
            if (!scanning) break;
            try
            {
                JSONArray cameras = new JSONArray(get("http://" + address + "/ipcam/info"));
                for (int i = 0; i < cameras.length() && scanning; i++)
                    listener.onCameraFound(CloudAdapter.fromJson(cameras.getJSONObject(i), address));
            }
            catch (Exception e)
            {
                // Nothing answering at this address
            }
        }
        scanning = false;
        // Called both when the range runs out and when the scan was stopped.
        listener.onScanComplete();
    }

    public void stopScan()
    {
        scanning = false;
    }

    public static ArrayList<String> addresses(String range)
    {
        ArrayList<String> addresses = new ArrayList<>();
        // An entry may carry a port after its first colon, which is kept with the colon and added
        // to every address; a dash expands the last octet. Example: "a.b.c.5-7:8080" gives
        // a.b.c.5:8080, a.b.c.6:8080 and a.b.c.7:8080.
        for (String entry : range.split(","))
        {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            int colon = entry.indexOf(':');
            String port = colon < 0 ? "" : entry.substring(colon);
            String hosts = colon < 0 ? entry : entry.substring(0, colon);
            int dash = hosts.indexOf('-');
            if (dash < 0)
            {
                addresses.add(hosts + port);
                continue;
            }
            // The prefix runs up to and including the last dot before the dash. If first is
            // greater than last, nothing is added, and a bound that is not a number throws
            // NumberFormatException to the caller.
            String prefix = hosts.substring(0, hosts.lastIndexOf('.', dash) + 1);
            int first = Integer.parseInt(hosts.substring(prefix.length(), dash));
            int last = Integer.parseInt(hosts.substring(dash + 1));
            for (int octet = first; octet <= last; octet++)
                addresses.add(prefix + octet + port);
        }
        return addresses;
    }

    public static String get(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // At most 1.5 s to connect and 3 s per read, so an address that stays silent costs seconds
        // instead of stalling the scan.
        connection.setConnectTimeout(1500);
        connection.setReadTimeout(3000);
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read reports the end of the stream, then decodes the whole body as
            // UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }
}

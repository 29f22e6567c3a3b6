/*
 * Owns one session's streams and a private HandlerThread that serializes live sending. startLive
 * resolves the destination and opens a UDP socket, and sendFrame splits each frame into RTP
 * packets on the handler thread. stopLive or a send error closes the socket, which ends sending.
 * The volatile socket lets any thread check isLive.
 */
package nd;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import od.AudioStream;
import wd.CameraStream;
import wd.EncoderController;

/**
 * One camera session: the audio and video streams, the file encoder, and the live RTP stream to
 * the destination host.
 */
public class StreamSession {

    public interface Listener {
        void onStreamStopped();
    }

    public String origin, destination;
    public int timeToLive;
    public Listener listener;
    public AudioStream audioStream;
    public CameraStream videoStream;
    public EncoderController encoder;
    public Handler handler;
    public boolean stillsOnly, muteAudio;

    public volatile DatagramSocket socket;
    public InetAddress destinationAddress;
    public int sequence;
    public volatile int packetsSent;

    /**
     * The thread is started here and never quit in this class; every posted sendFrame task runs on
     * it, in order.
     */
    public StreamSession() {
        HandlerThread thread = new HandlerThread("StreamSession");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Stops the old stream only when a different one replaces it, so setting the same stream twice
     * does not stop it. The new stream is pointed back at this session.
     */
    public void setVideoStream(CameraStream stream) {
        if (videoStream != null && videoStream != stream) {
            videoStream.stop();
        }
        videoStream = stream;
        if (stream != null) {
            stream.session = this;
        }
    }

    /** Starts sending the camera frames to destination (host or URL) as RTP over UDP. */
    public synchronized void startLive() throws Exception {
        String host = destination;
        if (host.contains("://")) {
            host = new java.net.URI(host).getHost();
        }
        destinationAddress = InetAddress.getByName(host);
        socket = new DatagramSocket();
        socket.setTrafficClass(0x10);
        packetsSent = 0;
    }

    public synchronized void stopLive() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public boolean isLive() {
        return socket != null;
    }

    /** Sends one frame on the session thread, cut into RTP packets (payload type 96, 90 kHz clock). */
    public void sendFrame(final byte[] frame, final long timeMs) {
        // An early check avoids posting work when not live. The task checks again, since stopLive
        // may run before it does.
        if (socket == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The socket is read once into a local, so a concurrent stopLive setting it to
                // null cannot affect the packets of this frame.
                DatagramSocket out = socket;
                if (out == null || videoStream == null) {
                    return;
                }
                try {
                    // 1400 payload bytes plus the 12-byte header per packet. For example, a
                    // 3000-byte frame goes out as 1400, 1400 and 200 bytes.
                    int max = 1400;
                    for (int offset = 0; offset < frame.length; offset += max) {
                        int length = Math.min(max, frame.length - offset);
                        byte[] packet = new byte[12 + length];
                        // True for the packet that ends the frame; in the 3000-byte example only
                        // the third packet.
                        boolean last = offset + length >= frame.length;
                        packet[0] = (byte) 0x80;
                        // The marker bit (0x80) flags the frame's last packet, and 96 is the
                        // payload type.
                        packet[1] = (byte) ((last ? 0x80 : 0) | 96);
                        // Only the low 16 bits are written, so the sequence wraps from 65535 to 0
                        // on the wire. The field is changed only on the handler thread.
                        int seq = sequence++;
                        packet[2] = (byte) (seq >> 8);
                        packet[3] = (byte) seq;
                        // Milliseconds times 90 gives 90 kHz ticks, so 1000 ms becomes 90000. Only
                        // the low 32 bits are written.
                        long ts = timeMs * 90;
                        for (int i = 0; i < 4; i++) {
                            packet[4 + i] = (byte) (ts >> (24 - 8 * i));
                        }
                        int ssrc = hashCode();
                        for (int i = 0; i < 4; i++) {
                            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
                        }
                        System.arraycopy(frame, offset, packet, 12, length);
                        out.send(new DatagramPacket(packet, packet.length, destinationAddress, videoStream.dataPort));
                    }
                    // Counts frames, not packets, and only after all of a frame's packets went
                    // out. An empty frame sends nothing but is still counted.
                    packetsSent++;
                } catch (Exception exception) {
                    // Any send error ends live mode. Later frames then return early until
                    // startLive opens a new socket.
                    stopLive();
                }
            }
        });
    }
}

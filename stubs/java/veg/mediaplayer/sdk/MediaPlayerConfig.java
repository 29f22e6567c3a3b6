// Stand-in for the VXG Media Player SDK's player settings (not served by Maven): holds the values MediaPlayer.Open reads.
package veg.mediaplayer.sdk;

public class MediaPlayerConfig {
    public String connectionUrl;
    public int connectionNetworkProtocol, connectionDetectionTime, connectionTimeout, connectionBufferingTime, decodingType,
            rendererType, synchroEnable, synchroNeedDropVideoFrames, enableColorVideo, enableAspectRatio, dataReceiveTimeout,
            numberOfCPUCores;

    public void setConnectionUrl(String url) { connectionUrl = url; }
    public void setConnectionNetworkProtocol(int value) { connectionNetworkProtocol = value; }
    public void setConnectionDetectionTime(int value) { connectionDetectionTime = value; }
    public void setConnectionTimeout(int value) { connectionTimeout = value; }
    public void setConnectionBufferingTime(int value) { connectionBufferingTime = value; }
    public void setDecodingType(int value) { decodingType = value; }
    public void setRendererType(int value) { rendererType = value; }
    public void setSynchroEnable(int value) { synchroEnable = value; }
    public void setSynchroNeedDropVideoFrames(int value) { synchroNeedDropVideoFrames = value; }
    public void setEnableColorVideo(int value) { enableColorVideo = value; }
    public void setEnableAspectRatio(int value) { enableAspectRatio = value; }
    public void setDataReceiveTimeout(int value) { dataReceiveTimeout = value; }
    public void setNumberOfCPUCores(int value) { numberOfCPUCores = value; }
}

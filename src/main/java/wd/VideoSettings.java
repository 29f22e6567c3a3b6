/*
 * Value holder for width, height, frame rate and bit rate. equals compares all four fields,
 * hashCode mixes the same four, and clone returns a separate copy.
 */
package wd;

public class VideoSettings {

    public int width, height, framerate, bitrate;

    public VideoSettings(int width, int height, int framerate, int bitrate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.bitrate = bitrate;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VideoSettings)) {
            return false;
        }
        VideoSettings settings = (VideoSettings) other;
        return settings.width == width && settings.height == height
                && settings.framerate == framerate && settings.bitrate == bitrate;
    }

    @Override
    public int hashCode() {
        // For 640, 480, 15 and 500000 this gives ((640*31+480)*31+15)*31+500000 = 20027985; large
        // values wrap around int.
        return ((width * 31 + height) * 31 + framerate) * 31 + bitrate;
    }

    @Override
    public VideoSettings clone() {
        return new VideoSettings(width, height, framerate, bitrate);
    }
}

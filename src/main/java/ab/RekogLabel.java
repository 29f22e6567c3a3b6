/*
 * Value holding one label name and its confidence. Equality and hash use the name alone, so a set
 * holds one label per name whatever the confidence.
 */
package ab;

/**
 * One label the image recognition found in an event, with its confidence in percent. Equal by name.
 */
public class RekogLabel {
    public String name;
    public double confidence;

    public RekogLabel(String name, double confidence) {
        this.name = name;
        this.confidence = confidence;
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf keeps a null name from throwing here.
        return other instanceof RekogLabel && String.valueOf(name).equals(((RekogLabel) other).name);
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }
}

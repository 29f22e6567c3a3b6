/*
 * Holds the settings of several cameras that are shown together; the list starts empty.
 */
package ka;

import java.util.ArrayList;
import java.util.List;

/**
 * Cameras shown together.
 */
public class CameraGroup {
    public List<CameraSettings> cameras = new ArrayList<>();
}

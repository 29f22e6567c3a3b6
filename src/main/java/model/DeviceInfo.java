package model;

/**
 * Details of a device (the camera screen keeps a field of this type).
 */
public class DeviceInfo {
}

/*
 * Callbacks a screen implements to learn of device removal, updates, connection changes, device
 * list changes and HDMI output state.
 */
package ua;

import ka.CameraSettings;

/**
 * Realtime device events, delivered to the screen in front (HomeActivity.deviceEventListener()).
 */
public interface DeviceEventListener {

    void onDeviceRemoved(CameraSettings device);

    void onDeviceUpdated(CameraSettings device);

    void onConnected();

    void onDisconnected();

    void onDevicesChanged();

    void onHdmiOutputChanged(boolean enabled);

    void onHdmiError();
}

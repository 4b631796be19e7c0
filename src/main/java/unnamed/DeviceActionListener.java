/*
 * Callback for a device action with splash values, or a cancel.
 */
package unnamed;

public interface DeviceActionListener {

    void onDeviceAction(DeviceActionListener listener, String splash, String promoteSplashUrl);

    void onCancel();
}

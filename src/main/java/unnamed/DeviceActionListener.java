package unnamed;

public interface DeviceActionListener {

    void onDeviceAction(DeviceActionListener listener, String item, String message);

    void onCancel();
}

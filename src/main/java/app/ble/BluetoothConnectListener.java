package app.ble;

/**
 * Implemented by the app to follow the connection that BleGattClient.connect opens.
 */
public interface BluetoothConnectListener {

    void onDisconnected();

    void onServicesDiscovered();
}

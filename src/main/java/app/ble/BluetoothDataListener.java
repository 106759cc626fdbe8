package app.ble;

/**
 * Implemented by the app to receive the content of messages written to BleGattServer.
 */
public interface BluetoothDataListener {

    void onData(byte[] content);
}

package app.ble;

/**
 * Implemented by the app to receive the content that BleGattClient.readData reads.
 */
public interface BluetoothReadResponse {

    void onData(byte[] content);

    void onError(int code, String message);
}

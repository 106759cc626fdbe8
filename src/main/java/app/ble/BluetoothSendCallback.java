package app.ble;

/**
 * Implemented by the app to learn the result of BleGattClient.write.
 */
public interface BluetoothSendCallback {

    void onSuccess();

    void onError(int code, String message);
}

package app.ble;

import java.util.UUID;

/**
 * The layout of the GATT service that BleGattServer hosts and BleGattClient looks up.
 */
public final class UUIDContacts {

    public static final UUID UUID_SERVICE = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_READ_CHARACTERISTIC = UUID.fromString("00002a6b-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("00002a60-0000-1000-8000-00805f9b34fb");

    /**
     * The client characteristic configuration descriptor of the read characteristic.
     */
    public static final UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private UUIDContacts() {
    }
}

/*
 * Drives the central side of a BLE link to a peer that exposes UUIDContacts.UUID_SERVICE. connect
 * opens an LE GATT connection, and the lazily built callback then raises the connection priority
 * and asks for a 512-byte MTU. Once the MTU exchange ends it discovers services, and only a
 * successful discovery publishes the GATT handle and tells the BluetoothConnectListener. write and
 * readData look the service up through the stored handle, so they report 301 or 302 while no
 * service is found. Framed messages arrive as successive characteristic reads, which
 * onCharacteristicRead joins in receiveByteArr before it hands the payload, stripped of
 * BleGattServer's header and footer, to the receiver from the latest readData call.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

import androidx.annotation.RequiresApi;

import app.status.StatusReporter;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.jetbrains.annotations.NotNull;

public final class BleGattClient {

    /**
     * Context handed to connectGatt, held for the client's whole lifetime.
     */
    @NotNull
    private final Activity activity;

    @NotNull
    public final Activity getActivity() {
        return this.activity;
    }

    /**
     * Log tag, the class's simple name, also read by the callback through getTag.
     */
    @NotNull
    private final String tag;

    @NotNull
    public final String getTag() {
        return this.tag;
    }

    /**
     * Current GATT handle. connect sets it, onServicesDiscovered and onCharacteristicRead
     * overwrite it, and only disConnect nulls it. Every service lookup, read and write goes
     * through it.
     */
    private BluetoothGatt bleGatt;

    /**
     * Listener from the latest connect; it is told about a finished discovery and about a
     * disconnect.
     */
    private BluetoothConnectListener bleConnectListener;

    /**
     * Holds the chunks of the message being read. A chunk that starts with the header resets it,
     * and it is cleared after a message is delivered.
     */
    private byte[] receiveByteArr;

    /**
     * Target of the latest readData call. It receives both errors and reassembled payloads, so a
     * later readData redirects a message that is still being assembled.
     */
    private BluetoothReadResponse receiver;

    private BluetoothSendCallback sendCallback;

    /**
     * Creates the GATT callback on first use. Because each connect reuses this delegate, every
     * connection of this client shares one callback object.
     */
    private final Lazy<BluetoothGattCallback> bluetoothGattCallbackDelegate;

    /**
     * Stores the listener before connecting so the callback can reach it from the first state
     * change. Everything after this call is driven by the callback.
     */
    @RequiresApi(23)
    public final void connect(@NotNull BluetoothDevice device, @NotNull BluetoothConnectListener bleConnectListener) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(bleConnectListener, "bleConnectListener");
        this.bleConnectListener = bleConnectListener;
        // autoConnect false asks for a direct connection.
        // The returned handle is replaced later by the one passed to onServicesDiscovered.
        this.bleGatt = device.connectGatt(this.activity, false, this.getBluetoothGattCallback(), BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Disconnects, closes and drops the handle, so write and readData fail until a new connect and
     * discovery. Does nothing to Bluetooth when no handle is held.
     */
    public final void disConnect() {
        if (this.bleGatt != null) {
            this.bleGatt.disconnect();
        }

        if (this.bleGatt != null) {
            this.bleGatt.close();
        }

        this.bleGatt = null;
    }

    /**
     * onSuccess means the stack accepted the write request, not that the peer received it. Error
     * 301 is reported when there is no connection, the services are not discovered yet, or the
     * write is refused.
     */
    public final void write(@NotNull byte[] contentByte, @NotNull BluetoothSendCallback sendCallback) {
        Intrinsics.checkNotNullParameter(contentByte, "contentByte");
        Intrinsics.checkNotNullParameter(sendCallback, "sendCallback");
        // Stays false unless the stack accepts the request, which covers a missing handle, service
        // or characteristic.
        boolean accepted = false;
        this.sendCallback = sendCallback;
        BluetoothGattService gattService = this.getGattService(UUIDContacts.UUID_SERVICE);
        // The bytes that actually go out are the framed ones from wrap. BleGattServer strips
        // headerBytes and footerBytes from what it receives, so both sides must agree on this
        // framing.
        byte[] sendBytes = ByteUtils.wrap(contentByte);
        BluetoothGattCharacteristic writeCharacteristic = gattService != null ? gattService.getCharacteristic(UUIDContacts.UUID_WRITE_CHARACTERISTIC) : null;
        // The value is set on the characteristic object before writeCharacteristic, which sends
        // whatever value the characteristic holds.
        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(sendBytes);
        }

        if (this.bleGatt != null && writeCharacteristic != null) {
            accepted = this.bleGatt.writeCharacteristic(writeCharacteristic);
        }

        if (!accepted) {
            sendCallback.onError(301, "发送失败");
        } else {
            sendCallback.onSuccess();
        }
    }

    /**
     * Starts a single characteristic read. The data does not come back from this call but through
     * onCharacteristicRead, which delivers only once a full frame has been collected, so a message
     * split over several chunks needs one readData call per chunk.
     */
    public final void readData(@NotNull BluetoothReadResponse readResponse) {
        Intrinsics.checkNotNullParameter(readResponse, "readResponse");
        // Set first, so that both the error paths below and the later read callback reach this
        // response.
        this.receiver = readResponse;
        BluetoothGattService gattService = this.getGattService(UUIDContacts.UUID_SERVICE);
        BluetoothGattCharacteristic characteristic = gattService != null ? gattService.getCharacteristic(UUIDContacts.UUID_READ_CHARACTERISTIC) : null;
        if (characteristic == null) {
            Log.d(this.tag, "===========characteristic= NULL");
            if (this.receiver != null) {
                this.receiver.onError(302, "get characteristic failed");
            }
        } else {
            boolean accepted;
            if (this.bleGatt != null) {
                accepted = this.bleGatt.readCharacteristic(characteristic);
            } else {
                accepted = false;
            }

            if (!accepted) {
                if (this.receiver != null) {
                    this.receiver.onError(302, "读取数据失败");
                }
            }
        }
    }

    /**
     * Returns null when there is no handle or the handle does not know the service. Callers turn
     * that null into their error codes.
     */
    private final BluetoothGattService getGattService(UUID uuid) {
        if (this.bleGatt == null) {
            Log.d(this.tag, "===========bleGatt= NULL");
        } else {
            Log.d(this.tag, "===========bleGatt= " + this.bleGatt);
        }

        BluetoothGattService gattService = this.bleGatt != null ? this.bleGatt.getService(uuid) : null;
        if (gattService == null) {
            Log.d(this.tag, "===========getGattService= NULL");
        } else {
            Log.d(this.tag, "===========getGattService= " + gattService);
        }

        return gattService;
    }

    private final BluetoothGattCallback getBluetoothGattCallback() {
        return this.bluetoothGattCallbackDelegate.getValue();
    }

    /**
     * Opens no Bluetooth objects; the callback is only built when connect first asks for it.
     */
    public BleGattClient(@NotNull Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.tag = BleGattClient.class.getSimpleName();
        this.bluetoothGattCallbackDelegate = LazyKt.lazy(new Function0<BluetoothGattCallback>() {
            @NotNull
            public final BluetoothGattCallback invoke() {
                return new BluetoothGattCallback() {
                    public void onConnectionStateChange(@NotNull BluetoothGatt gatt, int status, int newState) {
                        Intrinsics.checkNotNullParameter(gatt, "gatt");
                        Log.d(BleGattClient.this.getTag(), "onConnectionStateChange status = " + status + "; newState=" + newState);
                        // Other states are only logged.
                        switch(newState) {
                            // Both the handle given to the callback and the stored one are
                            // disconnected and closed, and only then is the listener told.
                            case BluetoothProfile.STATE_DISCONNECTED:
                                gatt.disconnect();
                                gatt.close();
                                BluetoothGatt currentGatt = BleGattClient.getBleGatt(BleGattClient.this);
                                if (currentGatt != null) {
                                    currentGatt.disconnect();
                                }

                                currentGatt = BleGattClient.getBleGatt(BleGattClient.this);
                                if (currentGatt != null) {
                                    currentGatt.close();
                                }

                                BluetoothConnectListener listener = BleGattClient.getBleConnectListener(BleGattClient.this);
                                if (listener != null) {
                                    listener.onDisconnected();
                                }
                                break;
                            case BluetoothProfile.STATE_CONNECTED:
                                StatusReporter.report(3005);
                                // Service discovery is not started here. It runs from onMtuChanged
                                // once the MTU exchange ends, whether or not it succeeded.
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                // The server side refuses to serve a wrapped value longer than 512
                                // bytes on reads, which matches this request.
                                gatt.requestMtu(512);
                                break;
                            default:
                                break;
                        }


                    }

                    // Only here is the handle published and the listener told, so callers should
                    // wait for onServicesDiscovered before they call write or readData.
                    public void onServicesDiscovered(@NotNull BluetoothGatt gatt, int status) {
                        Intrinsics.checkNotNullParameter(gatt, "gatt");
                        // On any other status the listener is not notified.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            StatusReporter.report(3006);
                            gatt.beginReliableWrite();
                            BleGattClient.this.bleGatt = gatt;
                            BluetoothConnectListener listener = BleGattClient.getBleConnectListener(BleGattClient.this);
                            if (listener != null) {
                                listener.onServicesDiscovered();
                            }

                            Log.d(BleGattClient.this.getTag(), "onServicesDiscovered bleGatt = " + BleGattClient.getBleGatt(BleGattClient.this));
                            Log.d(BleGattClient.this.getTag(), "onServicesDiscovered status = " + status);
                            Log.d(BleGattClient.this.getTag(), "onServicesDiscovered status == BluetoothGatt.GATT_SUCCESS");
                        }
                    }

                    // Runs for success and failure alike, so discovery follows the MTU exchange
                    // either way.
                    public void onMtuChanged(@NotNull BluetoothGatt gatt, int mtu, int status) {
                        Intrinsics.checkNotNullParameter(gatt, "gatt");
                        super.onMtuChanged(gatt, mtu, status);
                        StatusReporter.report(3006);
                        Log.d(BleGattClient.this.getTag(), " mtu = " + mtu + "  " + status);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.d(BleGattClient.this.getTag(), "THREAD = " + Thread.currentThread().getName());
                        }
                        gatt.discoverServices();

                    }

                    // Chunks are joined across reads. With the four-byte header and footer, a
                    // first read of the header plus 6 bytes resets the buffer and leaves it at 10
                    // bytes. A second read of 6 bytes plus the footer brings it to 20,
                    // endsWithFooter holds and 20 ≥ 8, so bytes 4 to 15 (12 bytes) go to the
                    // receiver.
                    public void onCharacteristicRead(@NotNull BluetoothGatt gatt, @NotNull BluetoothGattCharacteristic characteristic, int status) {
                        Intrinsics.checkNotNullParameter(gatt, "gatt");
                        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
                        super.onCharacteristicRead(gatt, characteristic, status);
                        // The handle that delivered the read replaces the stored one.
                        BleGattClient.this.bleGatt = gatt;
                        if (characteristic.getValue() == null) {
                            Log.d(BleGattClient.this.getTag(), "onCharacteristicRead===================read data null");
                        } else {
                            Log.d(BleGattClient.this.getTag(), "onCharacteristicRead===================before===" + new String(characteristic.getValue(), Charsets.UTF_8));
                            // a chunk starting with the header begins a new message
                            if (ByteUtils.startsWithHeader(characteristic.getValue())) {
                                StatusReporter.report(4004);
                                BleGattClient.this.receiveByteArr = null;
                            }

                            // append's result becomes the buffer. The incoming chunk is passed
                            // first and the buffer second; the buffer is null after a header or a
                            // delivery.
                            BleGattClient.this.receiveByteArr = ByteUtils.append(characteristic.getValue(), BleGattClient.this.receiveByteArr);
                            // The length check keeps the content size from going negative when a
                            // short buffer only looks like it ends with the footer.
                            if (ByteUtils.endsWithFooter(BleGattClient.this.receiveByteArr)
                                    && BleGattClient.this.receiveByteArr.length >= BleGattServer.headerBytes.length + BleGattServer.footerBytes.length) {
                                StatusReporter.report(4004);
                                int headerLength = BleGattServer.headerBytes.length;
                                int footerLength = BleGattServer.footerBytes.length;
                                byte[] content = new byte[BleGattClient.this.receiveByteArr.length - headerLength - footerLength];
                                System.arraycopy(BleGattClient.this.receiveByteArr, headerLength, content, 0, content.length);
                                Log.d("onCharacteristicRead", "; contentValue=" + new String(content, Charsets.UTF_8));
                                // Cleared before delivery so the next chunk starts a new buffer,
                                // with or without a header.
                                BleGattClient.this.receiveByteArr = null;
                                BluetoothReadResponse readResponse = BleGattClient.getReceiver(BleGattClient.this);
                                if (readResponse != null) {
                                    readResponse.onData(content);
                                }
                            }

                            Log.d(BleGattClient.this.getTag(), "onCharacteristicRead===================after===" + new String(characteristic.getValue(), Charsets.UTF_8));
                        }
                    }

                    // Write completions are only logged. write has already reported to its
                    // callback when the request was queued.
                    public void onCharacteristicWrite(@NotNull BluetoothGatt gatt, @NotNull BluetoothGattCharacteristic characteristic, int status) {
                        Intrinsics.checkNotNullParameter(gatt, "gatt");
                        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
                        super.onCharacteristicWrite(gatt, characteristic, status);
                        Log.d(BleGattClient.this.getTag(), "onCharacteristicWrite===================");
                    }

                    public void onDescriptorRead(@NotNull BluetoothGatt gatt, @NotNull BluetoothGattDescriptor descriptor, int status) {
                        Intrinsics.checkNotNullParameter(gatt, "gatt");
                        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
                        super.onDescriptorRead(gatt, descriptor, status);
                        Log.d(BleGattClient.this.getTag(), "onDescriptorRead===================");
                    }

                    public void onDescriptorWrite(@NotNull BluetoothGatt gatt, @NotNull BluetoothGattDescriptor descriptor, int status) {
                        Intrinsics.checkNotNullParameter(gatt, "gatt");
                        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
                        super.onDescriptorWrite(gatt, descriptor, status);
                        Log.d(BleGattClient.this.getTag(), "onDescriptorWrite===================" + new String(descriptor.getValue(), Charsets.UTF_8));
                    }

                    // Notifications are only logged; incoming data reaches the receiver solely
                    // through reads.
                    public void onCharacteristicChanged(@NotNull BluetoothGatt gatt, @NotNull BluetoothGattCharacteristic characteristic) {
                        Intrinsics.checkNotNullParameter(gatt, "gatt");
                        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
                        byte[] bytes = characteristic.getValue();
                        Intrinsics.checkNotNullExpressionValue(bytes, "bytes");
                        Log.d(BleGattClient.this.getTag(), "onCharacteristicChanged" + new String(bytes, Charsets.UTF_8));
                    }
                };
            }

        });
    }

    /**
     * These static accessors give the anonymous callback, and other classes in the package, access
     * to private fields. setBleConnectListener swaps the listener without reconnecting, and
     * getReceiveByteArr returns the live buffer.
     */
    public static final BluetoothGatt getBleGatt(BleGattClient client) {
        return client.bleGatt;
    }

    public static final BluetoothConnectListener getBleConnectListener(BleGattClient client) {
        return client.bleConnectListener;
    }

    public static final void setBleConnectListener(BleGattClient client, BluetoothConnectListener listener) {
        client.bleConnectListener = listener;
    }

    public static final byte[] getReceiveByteArr(BleGattClient client) {
        return client.receiveByteArr;
    }

    public static final BluetoothReadResponse getReceiver(BleGattClient client) {
        return client.receiver;
    }
}

/*
 * Runs the peripheral side of the same link. The constructor opens a GATT server and registers one
 * primary service with two characteristics: a readable, notifying one that carries a writable
 * descriptor, and a write-only one. Clients read the bytes last given to setData, wrapped in the
 * header and footer framing. Framed chunks that clients write are joined in contentValue until one
 * ends with the footer, and the stripped payload then goes to the BluetoothDataListener.
 * headerBytes and footerBytes are public so that BleGattClient unframes reads the same way.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

public class BleGattServer {

    private Activity activity;
    private BluetoothGattServer gattServer;

    /**
     * SPP协议的UUID
     */
    private static final String sppUuid = "00001101-0000-1000-8000-00805F9B34FB";

    private static final String characteristic2a6bUuid = "00002a6b-0000-1000-8000-00805f9b34fb";

    private static final String service1818Uuid = "00001818-0000-1000-8000-00805f9b34fb";

    private static final String characteristic2a60Uuid = "00002a60-0000-1000-8000-00805f9b34fb";

    private String deviceName;

    /**
     * 特征的属性
     */
    private int propertyBits = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    /**
     * 特征的权限
     */
    private int permissionBits = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
    /**
     * 特征的值
     */
    private byte[] data = new byte[0];

    /**
     * 正在接收的数据
     */
    private byte[] contentValue;


    private static final  String tag = "c";

    private int stateFlag = 0;

    /**
     * The markers are the bytes of these four-character strings in the platform default charset.
     * Each marker is four bytes when that charset encodes ASCII as single bytes.
     */
    private static final String headerText = "0x11";
    private static final String footerText = "0x99";
    public static final byte[] headerBytes = headerText.getBytes();
    public static final byte[] footerBytes = footerText.getBytes();

    /**
     * Replaces the value served on each later read. The array is kept by reference and wrapped
     * anew for every read request.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Closes the GATT server. Call it when the activity is destroyed, before a new server is created.
     */
    public void close() {
        gattServer.close();
    }

    public BleGattServer(Activity activity) {
        this.activity = activity;
        /**
         * 创建BluetoothGattServer
         */
        gattServer = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(activity, serverCallback);

        /**
         * 创建一个Service实例
         *      第一个参数是服务的UUID
         *      第二个参数是BluetoothGattService.SERVICE_TYPE_PRIMARY
         */
        BluetoothGattService service =  new BluetoothGattService(UUIDContacts.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        /**
         * 创建服务提供的特征
         * 构造函数 ：
         *      第一个参数是特征的uuid
         *      第二个参数是特征的属性
         *      第三个参数是特征的访问权限
         */
        BluetoothGattCharacteristic readCharacteristic = new BluetoothGattCharacteristic(UUIDContacts.UUID_READ_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);

        // Attached to the read characteristic. Requests on it are answered by the fixed arrays in
        // onDescriptorReadRequest and onDescriptorWriteRequest.
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUIDContacts.UUID_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE );
        readCharacteristic.addDescriptor(descriptor);

        service.addCharacteristic(readCharacteristic);

        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(UUIDContacts.UUID_WRITE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        service.addCharacteristic(writeCharacteristic);
        // The result is only logged; a false return leaves the server without the service.
        boolean addServiceResult = gattServer.addService(service);
        Log.d(tag, "ADD SERVICE RESULT = " + addServiceResult);



    }

    private BluetoothGattServerCallback serverCallback =  new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            //连接状态发生改变时回调
            Log.v("onConnectionStateChange", "BluetoothGattServerCallback 连接状态改变 status=" + status + "; newState=" + newState);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Log.v("onServiceAdded", "成功添加服务");
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            Log.v("CharacteristicReadReq", "远程设备请求读取数据");
            Log.d("CharacteristicWriteReq", "resuqestId=" + requestId);
            Log.d("CharacteristicReadReq", "data=" + data.toString());
            byte[] sendBytes = ByteUtils.wrap(data);
            if(sendBytes.length > 512){
                sendBytes = new byte[0];
            }

            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, sendBytes);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.d("CharacteristicWriteReq", "resuqestId=" + requestId);
            Log.d("CharacteristicWriteReq", "; value=" + new String(value));
            boolean startsWithHeader = ByteUtils.startsWithHeader(value);
            if(startsWithHeader){
                contentValue = null;
            }

            contentValue = ByteUtils.append(value, contentValue);

            boolean endsWithFooter = ByteUtils.endsWithFooter(contentValue);

            if(endsWithFooter && contentValue.length >= headerBytes.length + footerBytes.length){
                int headerLen = headerBytes.length;
                int footerLen = footerBytes.length;
                byte[] receiveValue = new byte[contentValue.length - headerLen - footerLen];
                System.arraycopy(contentValue, headerLen, receiveValue, 0, receiveValue.length);
                Log.d("CharacteristicWriteReq", "; contentValue=" + new String(receiveValue));

                // 去除头部和尾部后的字节数组
                listener.onData(receiveValue);
                // Reset after delivery so the next chunk starts a fresh message even without a
                // header.
                contentValue = null;
            }

            // Every write is acknowledged with success and its own value, including chunks that do
            // not yet complete a message.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);


            //这是远程特征向本特征写入值
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            //通知发送
            Log.v("onNotificationSent", "通知发送");
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            //这是远程设备请求读取值描述符
            Log.v("DescriptorReadReq", "远程设备请求写入描述器");
            // A fixed ten-byte value answers every descriptor read, whatever the descriptor or
            // offset.
            byte[] descriptorValue = new byte[]{10, 11 , 12, 13, 14, 15, 16, 17, 18, 19};

            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptorValue);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            //这是远程设备向值描述符中写入数值
            Log.v("DescriptorReadReq", "远程设备请求写入描述器");
            Log.d("DescriptorReadReq", new String(value));
            // Descriptor writes are acknowledged with a fixed value; what was written is only
            // logged.
            boolean result = gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[]{19, 18, 17, 16, 15, 14, 13, 12, 11, 10});
            Log.d(tag, "SEND RESPONSE RESULT " + result);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            Log.v("onExecuteWrite", "执行挂起写入操作");
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
//           mtu改变
            Log.v("onMtuChanged", "mtu改变");

        }
    };

    /**
     * Must be set before any client completes a framed write, because the write callback calls it
     * without a null check.
     */
    private BluetoothDataListener listener;

    public void setListener(BluetoothDataListener listener) {
        this.listener = listener;
    }

    public static String getTag() {
        return tag;
    }
}

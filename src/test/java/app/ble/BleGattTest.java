/*
 * Drives a BleGattServer and a BleGattClient against each other under Robolectric, with the test
 * itself carrying every write and read between them. The @Before method builds the server and
 * pulls out its platform server object and hosted service. It then connects the client to a shadow
 * device that offers that same service, and reports a successful connection. Each test pushes
 * bytes in one direction and checks two things: the ordered event strings that two Recorder
 * instances collect, and the responses the server shadow logged.
 */
package app.ble;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * One BleGattServer and one BleGattClient, joined through Robolectric's Bluetooth shadows: the test
 * carries each request from the client's link to the server and each answer back, as the radio would.
 */
@RunWith(RobolectricTestRunner.class)
public class BleGattTest {

    /**
     * Framed by ByteUtils.wrap, these five bytes become thirteen, since the frame adds eight
     * marker bytes around the content.
     */
    private static final byte[] HELLO = "hello".getBytes(UTF_8);

    private Activity activity;
    private BleGattServer server;
    private ShadowBluetoothGattServer serverShadow;
    private BluetoothGattServerCallback serverCallback;
    private BluetoothGattService service;
    private BleGattClient client;
    private ShadowBluetoothDevice deviceShadow;
    private ShadowBluetoothGatt linkShadow;
    private BluetoothDevice device;
    /**
     * Server and client events go to separate recorders, so each side's order can be asserted on
     * its own.
     */
    private final Recorder serverEvents = new Recorder();
    private final Recorder clientEvents = new Recorder();

    @Before
    public void joinServerAndClient() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new BleGattServer(activity);
        server.setListener(serverEvents);
        // The platform server object is read from the private field gattServer by name, so
        // renaming that field breaks the setup of every test here.
        BluetoothGattServer gattServer = ReflectionHelpers.getField(server, "gattServer");
        serverShadow = shadowOf(gattServer);
        serverCallback = serverShadow.getGattServerCallback();
        service = gattServer.getService(UUIDContacts.UUID_SERVICE);

        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        deviceShadow = shadowOf(device);
        client = new BleGattClient(activity);
        client.connect(device, clientEvents);
        // The first GATT handle on the device is the one connect just opened, and its shadow
        // serves as the client's link.
        BluetoothGatt link = deviceShadow.getBluetoothGatts().get(0);
        linkShadow = shadowOf(link);
        // The client is offered the server's own service object, so both sides share
        // characteristic instances. The read test relies on this when it sets a value on the read
        // characteristic.
        linkShadow.addDiscoverableService(service);
        // This comes after the service is offered, so any discovery the connection sets off can
        // already see it; connectEndsInServicesDiscovered checks that the client reports
        // discovered.
        deviceShadow.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void serverHostsTheService() {
        assertEquals(BluetoothGattService.SERVICE_TYPE_PRIMARY, service.getType());
        BluetoothGattCharacteristic read = service.getCharacteristic(UUIDContacts.UUID_READ_CHARACTERISTIC);
        assertEquals(BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, read.getProperties());
        assertNotNull(read.getDescriptor(UUIDContacts.UUID_DESCRIPTOR));
        assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE,
                service.getCharacteristic(UUIDContacts.UUID_WRITE_CHARACTERISTIC).getProperties());

        server.close();
        assertTrue(serverShadow.isClosed());
    }

    @Test
    public void connectEndsInServicesDiscovered() {
        assertEquals(List.of("discovered"), clientEvents.events);
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, linkShadow.getConnectionPriority());
        List<String> statuses = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatusReporter")) {
            statuses.add(item.msg);
        }
        // The status codes are compared as logged text and in order, the repeated one included.
        assertEquals(List.of("status = 3005", "status = 3006", "status = 3006"), statuses);
    }

    @Test
    public void clientWriteReachesServerListenerAsContentAndFailsBeforeDiscovery() {
        client.write(HELLO, clientEvents);
        byte[] sent = linkShadow.getLatestWrittenBytes();
        // The written bytes are handed to the server's write callback by hand, as the radio would
        // deliver them.
        serverShadow.notifyOnCharacteristicWriteRequest(device, 1,
                service.getCharacteristic(UUIDContacts.UUID_WRITE_CHARACTERISTIC), false, true, 0, sent);

        assertEquals(List.of("discovered", "success"), clientEvents.events);
        assertEquals(List.of("data:hello"), serverEvents.events);
        // The server's response to the write is expected to be the full frame.
        assertArrayEquals(ByteUtils.wrap(HELLO), serverShadow.getResponses().get(0));

        BluetoothGattCharacteristic write = service.getCharacteristic(UUIDContacts.UUID_WRITE_CHARACTERISTIC);
        // The thirteen framed bytes split at 6 put the header in the first write and the rest,
        // ending with the footer, in the second. The server reports data only once, after the
        // second write.
        serverShadow.notifyOnCharacteristicWriteRequest(device, 2, write, false, true, 0, Arrays.copyOfRange(sent, 0, 6));
        serverShadow.notifyOnCharacteristicWriteRequest(device, 3, write, false, true, 0, Arrays.copyOfRange(sent, 6, sent.length));
        assertEquals(List.of("data:hello", "data:hello"), serverEvents.events);

        // This client never sees a connection change, so no discovery happens, and its write is
        // expected to end in error code 301 instead of success.
        Recorder events = new Recorder();
        BleGattClient early = new BleGattClient(activity);
        early.connect(device, events);
        early.write(HELLO, events);
        assertEquals(List.of("error:301"), events.events);
    }

    @Test
    public void serverDataReachesClientReadInOneOrTwoChunks() {
        BluetoothGattCharacteristic read = service.getCharacteristic(UUIDContacts.UUID_READ_CHARACTERISTIC);
        serverCallback.onCharacteristicReadRequest(device, 1, 0, read);
        // A read before setData is answered with a frame around empty content.
        assertArrayEquals(ByteUtils.wrap(new byte[0]), serverShadow.getResponses().get(0));
        server.setData(HELLO);
        serverCallback.onCharacteristicReadRequest(device, 2, 0, read);
        byte[] answer = serverShadow.getResponses().get(1);
        assertArrayEquals(ByteUtils.wrap(HELLO), answer);

        // The read characteristic is shared with the client's link, so setting its value decides
        // what each readData call gets.
        read.setValue(answer);
        client.readData(clientEvents);
        read.setValue(Arrays.copyOfRange(answer, 0, 6));
        client.readData(clientEvents);
        read.setValue(Arrays.copyOfRange(answer, 6, answer.length));
        client.readData(clientEvents);
        // An empty value adds no event, as the final assertion shows.
        read.setValue(new byte[0]);
        client.readData(clientEvents);

        assertEquals(List.of("discovered", "data:hello", "data:hello"), clientEvents.events);
    }

    @Test
    public void serverAnswersOversizedDataEmptyAndDescriptorsWithFixedBytes() {
        // 505 bytes plus eight marker bytes come to 513, one past 512, and the read that follows
        // is answered with an empty array.
        server.setData(new byte[512 - 8 + 1]);
        serverCallback.onCharacteristicReadRequest(device, 3, 0, service.getCharacteristic(UUIDContacts.UUID_READ_CHARACTERISTIC));
        // Descriptor read and write requests are answered with the fixed ten-byte arrays checked
        // below, even with a null descriptor.
        serverCallback.onDescriptorReadRequest(device, 4, 0, null);
        serverCallback.onDescriptorWriteRequest(device, 5, null, false, true, 0, new byte[]{1});

        List<byte[]> responses = serverShadow.getResponses();
        assertArrayEquals(new byte[0], responses.get(0));
        assertArrayEquals(new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, responses.get(1));
        assertArrayEquals(new byte[]{19, 18, 17, 16, 15, 14, 13, 12, 11, 10}, responses.get(2));
    }

    @Test
    public void droppedLinkEndsInDisconnectedAndDisConnectReleasesTheHandle() {
        deviceShadow.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("discovered", "disconnected"), clientEvents.events);
        // The client closes the link once the drop is reported.
        assertTrue(linkShadow.isClosed());

        // After disConnect, write and read fail with codes 301 and 302 and produce neither success
        // nor data.
        client.disConnect();
        client.write(HELLO, clientEvents);
        client.readData(clientEvents);
        assertEquals(List.of("discovered", "disconnected", "error:301", "error:302"), clientEvents.events);
    }

    /** Records what the library hands to the app, on either side. */
    private static final class Recorder implements BluetoothConnectListener, BluetoothSendCallback,
            BluetoothReadResponse, BluetoothDataListener {

        /**
         * Holds one string per callback, in arrival order. Data entries carry the content and
         * errors carry only the code, so messages are never compared.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onServicesDiscovered() {
            events.add("discovered");
        }

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onData(byte[] content) {
            // Content is decoded as UTF-8 so assertions can compare text.
            events.add("data:" + new String(content, UTF_8));
        }

        @Override
        public void onError(int code, String message) {
            events.add("error:" + code);
        }
    }
}

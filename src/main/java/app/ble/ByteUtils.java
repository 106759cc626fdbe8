package app.ble;

/**
 * The message framing that both sides share: header + content + footer, with
 * BleGattServer.headerBytes and BleGattServer.footerBytes.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Returns header + content + footer.
     */
    public static byte[] wrap(byte[] content) {
        byte[] header = BleGattServer.headerBytes;
        byte[] footer = BleGattServer.footerBytes;
        byte[] framed = new byte[header.length + content.length + footer.length];
        System.arraycopy(header, 0, framed, 0, header.length);
        System.arraycopy(content, 0, framed, header.length, content.length);
        System.arraycopy(footer, 0, framed, header.length + content.length, footer.length);
        return framed;
    }

    /**
     * False when the bytes are shorter than the header.
     */
    public static boolean startsWithHeader(byte[] bytes) {
        return regionEquals(bytes, 0, BleGattServer.headerBytes);
    }

    /**
     * False when the bytes are shorter than the footer.
     */
    public static boolean endsWithFooter(byte[] bytes) {
        byte[] footer = BleGattServer.footerBytes;
        return bytes.length >= footer.length && regionEquals(bytes, bytes.length - footer.length, footer);
    }

    /**
     * Returns the buffer followed by the chunk, or the chunk alone when the buffer is null.
     */
    public static byte[] append(byte[] chunk, byte[] buffer) {
        if (buffer == null) {
            return chunk;
        }
        byte[] joined = new byte[buffer.length + chunk.length];
        System.arraycopy(buffer, 0, joined, 0, buffer.length);
        System.arraycopy(chunk, 0, joined, buffer.length, chunk.length);
        return joined;
    }

    private static boolean regionEquals(byte[] bytes, int from, byte[] marker) {
        if (bytes.length < from + marker.length) {
            return false;
        }
        for (int i = 0; i < marker.length; i++) {
            if (bytes[from + i] != marker[i]) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Checks the framing helpers on short ASCII strings: that the frame wrap builds passes both marker
 * checks, that truncated or empty arrays match neither marker, and how append joins a chunk to a
 * buffer.
 */
package app.ble;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteUtilsTest {

    private static byte[] bytes(String text) {
        return text.getBytes(UTF_8);
    }

    @Test
    public void wrapFramesContentThatTheMarkersFind() {
        byte[] framed = ByteUtils.wrap(bytes("ab"));
        // Framing ab gives the ten ASCII bytes of 0x11ab0x99, so header and footer together take
        // eight bytes.
        assertArrayEquals(bytes("0x11ab0x99"), framed);
        assertTrue(ByteUtils.startsWithHeader(framed));
        assertTrue(ByteUtils.endsWithFooter(framed));
        assertFalse(ByteUtils.startsWithHeader(bytes("ab0x99")));
        assertFalse(ByteUtils.endsWithFooter(bytes("0x11ab")));
    }

    @Test
    public void arraysShorterThanAMarkerHaveNone() {
        // Truncated markers and an empty array return false rather than throwing, so a partial
        // chunk does not pass as a marker.
        assertFalse(ByteUtils.startsWithHeader(bytes("0x1")));
        assertFalse(ByteUtils.endsWithFooter(bytes("x99")));
        assertFalse(ByteUtils.endsWithFooter(new byte[0]));
    }

    @Test
    public void appendPutsTheChunkAfterTheBufferOrAloneOnNull() {
        byte[] chunk = bytes("cd");
        // A null buffer returns the same chunk instance, not a copy.
        assertSame(chunk, ByteUtils.append(chunk, null));
        assertArrayEquals(bytes("abcd"), ByteUtils.append(chunk, bytes("ab")));
    }
}

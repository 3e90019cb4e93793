/*
 * Checks helpers that need no running game: the codec's round trips for ints and strings, its
 * zero-padded number display, and the sprite's frame wrap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {
    @Test
    public void intsAndStringsRoundTrip() {
        ByteCodec codec = ByteCodec.getInstance();
        byte[] data = new byte[8];
        // writeInt returns the offset just past the 4 bytes it wrote, 0 to 4 and then 4 to 8. A
        // negative value reads back unchanged.
        assertEquals(4, codec.writeInt(data, 0, -123456, 4));
        assertEquals(8, codec.writeInt(data, 4, 9999999, 4));
        assertEquals(-123456, codec.readInt(data, 0, 4));
        assertEquals(9999999, codec.readInt(data, 4, 4));
        assertEquals("DEFAULTUSER", codec.decodeString(codec.encodeString("DEFAULTUSER")));
        assertEquals("^PASSWORD^", codec.decrypt(codec.encrypt("^PASSWORD^")));
        StringBuffer buffer = new StringBuffer("000000");
        // 5000 is written right-aligned over the 6 characters from offset 0, keeping the leading
        // zeros.
        codec.show(buffer, 5000, 0, 6);
        assertEquals("005000", buffer.toString());
    }

    @Test
    public void framesWrapBothWays() {
        Sprite sprite = new Sprite(8, 8, 4);
        // With 4 frames, 3 + 1 wraps to 0 and 0 - 1 wraps to 3.
        assertEquals(0, sprite.nextFrame(3, 1));
        assertEquals(3, sprite.nextFrame(0, -1));
        assertEquals(2, sprite.nextFrame(1, 1));
    }
}

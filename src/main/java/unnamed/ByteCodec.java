package unnamed;

import java.io.InputStream;
import java.util.Random;

/**
 * Loads the game's resources, turns keys into input bits each tick, and reads and writes the ints
 * and strings of the saves.
 */
public class ByteCodec {
    private static ByteCodec instance;

    /** Keys down this tick and the tick before; a key is new when it is in input only. */
    public int input;
    public int lastInput;

    private boolean ready;
    private Random random = new Random();

    public static ByteCodec getInstance() {
        if (instance == null) {
            instance = new ByteCodec();
        }
        return instance;
    }

    /**
     * Reads a resource and hands it on by the kind on its first line: "texts" fills every text
     * bank, "sprites S" builds sprite set S (0 sprites, 1 enemySprites, 2 miscSprites) from lines
     * of index, width, height and frames, "data N" keeps the rest of the file in resourceData[N].
     * isReady() tells whether it worked. size is the expected length, 0 when unknown.
     */
    public void load(String path, int size) {
        this.ready = false;
        try {
            // getResourceAsStream gives null for a missing resource; the read then throws and load
            // ends with isReady() false.
            InputStream in = getClass().getResourceAsStream(path);
            byte[] data = new byte[size > 0 ? size : 4096];
            int length = 0;
            int count;
            while ((count = in.read(data, length, data.length - length)) > 0) {
                length += count;
                // The buffer grows as soon as it is full, so the next read never asks for 0 bytes,
                // which would return 0 and end the loop before the stream does.
                if (length == data.length) {
                    byte[] bigger = new byte[data.length * 2];
                    System.arraycopy(data, 0, bigger, 0, length);
                    data = bigger;
                }
            }
            in.close();
            // ISO-8859-1 maps one byte to one char, so the header's length in chars is its length
            // in bytes.
            String[] lines = split(new String(data, 0, length, "ISO-8859-1"), '\n');
            Game game = Game.getInstance();
            String[] head = split(lines[0], ' ');
            if (head[0].equals("texts")) {
                // Every bank gets its own buffers of the same lines, with '|' standing for a line
                // break.
                for (int bank = 0; bank < game.textBanks.length; bank++) {
                    game.textBanks[bank] = new StringBuffer[lines.length - 1];
                    for (int i = 1; i < lines.length; i++) {
                        game.textBanks[bank][i - 1] = new StringBuffer(lines[i].replace('|', '\n'));
                    }
                }
            } else if (head[0].equals("sprites")) {
                int set = Integer.parseInt(head[1]);
                // Any set other than 0 and 1 goes to miscSprites.
                Sprite[] sprites = set == 0 ? game.sprites : set == 1 ? game.enemySprites : game.miscSprites;
                for (int i = 1; i < lines.length; i++) {
                    String[] f = split(lines[i], ' ');
                    // Lines without exactly four fields are skipped.
                    if (f.length == 4) {
                        sprites[Integer.parseInt(f[0])] = new Sprite(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
                    }
                }
            } else {
                // The data starts after the header line and its '\n'.
                int start = lines[0].length() + 1;
                byte[] block = new byte[length - start];
                System.arraycopy(data, start, block, 0, block.length);
                game.resourceData[Integer.parseInt(head[1])] = block;
            }
            this.ready = true;
        } catch (Exception e) {
            this.ready = false;
        }
    }

    public boolean isReady() {
        return this.ready;
    }

    /** Splits at a separator, leaving out carriage returns and the empty part after a last separator. */
    public static String[] split(String text, char separator) {
        int parts = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                parts++;
            }
        }
        String[] result = new String[parts];
        int start = 0;
        int n = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                String part = text.substring(start, i);
                if (part.endsWith("\r")) {
                    part = part.substring(0, part.length() - 1);
                }
                result[n++] = part;
                start = i + 1;
            }
        }
        // A last separator leaves one empty part, which is dropped: "a\nb\n" gives two parts.
        if (n > 1 && result[n - 1].length() == 0) {
            n--;
        }
        String[] trimmed = new String[n];
        System.arraycopy(result, 0, trimmed, 0, n);
        return trimmed;
    }

    /** Takes the keys of this tick from the game's KeyState. */
    public void tick() {
        KeyState keys = Game.getInstance().keys;
        this.lastInput = this.input;
        // held | pressed keeps a key that went down and up between ticks; clearing pressed counts
        // it once.
        this.input = keys.held | keys.pressed;
        keys.pressed = 0;
    }

    /** Keys that went down this tick. */
    public int newKeys() {
        // For example, input 0b0110 with lastInput 0b0100 gives 0b0010.
        return this.input & ~this.lastInput;
    }

    /**
     * Writes value into buffer from index start on, cut there first, padded with zeros to digits
     * places (0: no padding).
     */
    public void show(StringBuffer buffer, int value, int start, int digits) {
        String number = String.valueOf(value);
        // The buffer is cut first, so a shorter number leaves no old digits behind: 42 with 6
        // digits gives "000042".
        buffer.setLength(start);
        for (int i = number.length(); i < digits; i++) {
            buffer.append('0');
        }
        buffer.append(number);
    }

    /** 0 to bound - 1; 0 when bound is not positive. */
    public int nextInt(int bound) {
        // >>> 1 clears the sign bit, so the remainder is never negative.
        return bound <= 0 ? 0 : (this.random.nextInt() >>> 1) % bound;
    }

    /** -range to range. */
    public int nextSigned(int range) {
        // With range 3 this is nextInt(7) - 3, from -3 to 3.
        return nextInt(2 * range + 1) - range;
    }

    /** Big-endian, length bytes; a 4-byte value keeps its sign. */
    public int readInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // & 0xFF stops the byte's sign from spreading: bytes 0x01 0x02 read as 258. A value of
            // fewer than 4 bytes is never negative.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** Returns the offset after the value. */
    public int writeInt(byte[] data, int offset, int value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            data[offset + i] = (byte) value;
            // Only the low length bytes are written; higher bits are dropped.
            value >>= 8;
        }
        return offset + length;
    }

    /** One byte per character. */
    public byte[] encodeString(String text) {
        byte[] data = new byte[text.length()];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low 8 bits, so decodeString gives back only characters 0 to 255.
            data[i] = (byte) text.charAt(i);
        }
        return data;
    }

    public String decodeString(byte[] data) {
        StringBuffer text = new StringBuffer();
        // A null array decodes as no characters.
        for (int i = 0; data != null && i < data.length; i++) {
            text.append((char) (data[i] & 0xFF));
        }
        return text.toString();
    }

    /** Masks each character so the saved name and password are not stored as typed. */
    public String encrypt(String text) {
        StringBuffer masked = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // & binds tighter than ^, so the mask is (0x5A + i) & 0xFF, and it repeats every 256
            // characters.
            masked.append((char) (text.charAt(i) ^ (0x5A + i) & 0xFF));
        }
        return masked.toString();
    }

    /** The mask is its own inverse. */
    public String decrypt(String text) {
        return encrypt(text);
    }
}

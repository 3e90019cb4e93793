package unnamed;

/**
 * Keys as bits: held is what is down now, pressed what went down since the last tick, so a tap
 * shorter than a tick is still seen.
 */
public class KeyState {
    public static final int UP = 0x1;
    public static final int DOWN = 0x2;
    public static final int LEFT = 0x4;
    public static final int RIGHT = 0x8;
    public static final int FIRE = 0x10;
    /** Number keys 0 to 9 are NUM0 shifted left by the digit: 0x20 to 0x4000. */
    public static final int NUM0 = 0x20;
    public static final int SOFT_LEFT = 0x8000;
    public static final int STAR = 0x10000;
    public static final int POUND = 0x20000;
    public static final int SOFT_RIGHT = 0x40000;

    public int held;
    public int pressed;

    /**
     * Sets the bit in both masks. release clears only held, so a key let go within the same tick
     * still shows in pressed.
     */
    public void press(int bit) {
        this.held |= bit;
        this.pressed |= bit;
    }

    public void release(int bit) {
        this.held &= ~bit;
    }
}

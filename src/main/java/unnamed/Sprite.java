package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animated image of a fixed size. The art is missing, so every frame is drawn as a blank
 * placeholder: the outline of the frame.
 */
public class Sprite {
    /** Frame metrics that frameMetric answers: box left, box top, box width. */
    public static final int LEFT = 3;
    public static final int TOP = 5;
    public static final int WIDTH = 6;

    /** Clip rectangles by slot: x, y, right, height. Slot 0 is the screen. */
    private static int[][] clips = new int[2][4];

    public int width;
    public int height;
    public int frames;

    public Sprite(int width, int height, int frames) {
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    /** Sets the number of clip slots. */
    public static void setMode(int slots) {
        clips = new int[slots][4];
    }

    /**
     * The third value is a right edge, not a width; draw turns it into right minus x.
     */
    public static void setClip(int slot, int x, int y, int right, int height) {
        clips[slot][0] = x;
        clips[slot][1] = y;
        clips[slot][2] = right;
        clips[slot][3] = height;
    }

    /** Steps forward or back and wraps around at either end. */
    public int nextFrame(int frame, int step) {
        frame += step;
        // Wraps to the far end whatever the step: on 4 frames, 3 with step 2 gives 0, not 1.
        if (frame >= this.frames) {
            return 0;
        }
        if (frame < 0) {
            return this.frames - 1;
        }
        return frame;
    }

    public int lastFrame() {
        return this.frames - 1;
    }

    /** Every placeholder frame fills the whole sprite. */
    public int frameMetric(int metric, int frame) {
        // Only WIDTH is nonzero, so every frame's box starts at 0 and spans the sprite's width.
        return metric == WIDTH ? this.width : 0;
    }

    /** The widest of the frames first to last. */
    public int measure(int first, int last) {
        // Starts at 0, so a range with last below first measures 0.
        int widest = 0;
        for (int frame = first; frame <= last; frame++) {
            widest = Math.max(widest, frameMetric(WIDTH, frame));
        }
        return widest;
    }

    /** Draws a frame at x, y; clip is a clip slot, or -1 for the screen. */
    public void draw(Graphics g, int x, int y, int frame, int facing, int clip) {
        // A negative clip uses slot 0. A clip at or past the slot count throws.
        int[] c = clips[clip < 0 ? 0 : clip];
        g.setClip(c[0], c[1], c[2] - c[0], c[3]);
        // drawRect covers width + 1 pixels, hence the -1 to outline exactly width by height.
        g.drawRect(x, y, this.width - 1, this.height - 1);
        // Puts the screen clip back, so later drawing is not cut to the slot.
        g.setClip(clips[0][0], clips[0][1], clips[0][2] - clips[0][0], clips[0][3]);
    }
}

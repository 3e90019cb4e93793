package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen: paints the game and turns key events into the bits of the game's KeyState.
 */
public class Renderer extends Canvas {
    /** 0 runs the game; any other value only paints statusText until a soft key ends the loop: the leaving screen. */
    public int mode = 0;

    public static Renderer create() {
        Renderer renderer = new Renderer();
        // Full-screen mode lets the game paint the whole display.
        renderer.setFullScreenMode(true);
        return renderer;
    }

    /** Paints the frame the game has made ready. */
    public void flush() {
        // repaint only queues a paint. serviceRepaints waits until paint has run, so the frame is
        // on screen before this returns.
        repaint();
        serviceRepaints();
    }

    /**
     * Hands the screen size to the game and lets run() go past its wait. -1 asks the canvas for
     * its size.
     */
    public void sizeChanged(int w, int h) {
        Game game = Game.getInstance();
        game.screenWidth = w < 0 ? getWidth() : w;
        game.screenHeight = h < 0 ? getHeight() : h;
        game.initLayout();
        // Set last, after initLayout, so run() never goes on with the layout of the old size.
        game.sizeKnown = true;
    }

    protected void paint(Graphics g) {
        Game game = Game.getInstance();
        if (this.mode != 0) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            String[] lines = ByteCodec.split(game.statusText, '\n');
            for (int i = 0; i < lines.length; i++) {
                // One line per font height, starting 2 px in from the top-left corner.
                g.drawString(lines[i], 2, 2 + i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        game.graphics = g;
        game.paint(g);
    }

    protected void keyPressed(int keyCode) {
        Game game = Game.getInstance();
        int bit = bit(keyCode);
        // On the leaving screen the left soft key asks for the product page.
        if (this.mode != 0 && bit == KeyState.SOFT_LEFT) {
            // Set before the press, so exitCode is already in place when the game handles the soft
            // key.
            game.exitCode = 1;
        }
        // A key with no bit presses 0, which changes nothing.
        game.keys.press(bit);
    }

    protected void keyReleased(int keyCode) {
        Game.getInstance().keys.release(bit(keyCode));
    }

    /** The KeyState bit of a key: number keys, star and pound, the soft keys, then game actions. */
    private int bit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // MIDP number key codes are consecutive, so KEY_NUM7 gives NUM0 << 7 = 0x1000.
            return KeyState.NUM0 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return KeyState.STAR;
            case KEY_POUND:
                return KeyState.POUND;
            // The soft keys are matched by raw code before getGameAction, so a soft key is never
            // read as a game action.
            case -6:
                return KeyState.SOFT_LEFT;
            case -7:
                return KeyState.SOFT_RIGHT;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return KeyState.UP;
            case DOWN:
                return KeyState.DOWN;
            case LEFT:
                return KeyState.LEFT;
            case RIGHT:
                return KeyState.RIGHT;
            case FIRE:
                return KeyState.FIRE;
        }
        // Keys with no game action map to 0.
        return 0;
    }
}

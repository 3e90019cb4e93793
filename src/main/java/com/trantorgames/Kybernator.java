package com.trantorgames;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * The MIDlet: creates the one Game, puts its Renderer on the display and runs GameLoop.run() on a
 * thread of its own.
 */
public class Kybernator extends MIDlet {
    private static Kybernator instance;
    private Thread loop;

    public Kybernator() {
        // The platform builds the MIDlet, so getInstance returns null until then.
        instance = this;
    }

    public static Kybernator getInstance() {
        return instance;
    }

    protected void startApp() {
        Game game = Game.getInstance();
        // startApp runs again after a pause; the game is only started once.
        if (this.loop == null) {
            game.initManagers();
            this.loop = new Thread(game);
            this.loop.start();
        }
        // This runs on every start, so the renderer is shown again after a pause.
        Display.getDisplay(this).setCurrent(game.renderer);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}

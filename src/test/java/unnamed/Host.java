package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a phone would, with the properties of
 * test.jad and a record store in memory.
 */
public class Host {
    static Game start() throws Exception {
        // Game is one shared instance, so the state of an earlier run is cleared before waiting
        // for 2.
        Game.getInstance().state = -1;
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/test/resources/test.jad", "com.trantorgames.Kybernator"});
        Game game = Game.getInstance();
        // Waits up to 200 × 50 ms = 10 s for state 2, and returns the game either way.
        for (int i = 0; i < 200 && game.state != 2; i++) {
            Thread.sleep(50);
        }
        return game;
    }

    /** Ends the game's own loop, so that a test runs the ticks itself. */
    static Game startStopped() throws Exception {
        Game game = start();
        game.running = false;
        // Gives the loop time to see running false and stop before the test ticks it.
        Thread.sleep(300);
        return game;
    }

    /** One tick with a key pressed in it. */
    static void press(Game game, int key) {
        game.keys.press(key);
        // One tick with the key down and one after the release, so the key is up again when this
        // returns.
        game.updateState();
        game.keys.release(key);
        game.updateState();
    }

    /** Plays a level as the menu's Play does, with its enemies put away when quiet is set. */
    static void play(Game game, int level, boolean quiet) {
        game.board.level = level;
        // choose(2) is Play. The board's level decides what is played, and one tick starts it.
        game.choose(2);
        game.updateState();
        for (int i = 0; quiet && i < game.enemies.length; i++) {
            game.enemies[i].active = false;
        }
    }

    static void ticks(Game game, int count) {
        for (int i = 0; i < count; i++) {
            game.updateState();
        }
    }
}

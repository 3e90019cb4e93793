package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsTheNewProfilePageThenTheMenuAndASecondStartFindsTheProfile() throws Exception {
        Game game = Host.start();
        assertEquals(2, game.state);
        assertEquals(25, game.menu.page);
        assertTrue(game.texts[6].toString().endsWith("9.9.9"));
        assertTrue(game.screenWidth > 0 && game.sprites[66] != null && game.tileData != null);

        // Stop the game loop and give it time to exit, so the direct updateState calls below are
        // the only ones running.
        game.running = false;
        Thread.sleep(300);
        // The last splash picture stays up 1500 ms like the first, before the loading starts.
        game.bgIndex = GameBase.iconPaths.length - 1;
        // A zero load time makes the hold look long past.
        game.lastLoadTime = 0;
        game.state = 10;
        game.updateState();
        game.updateState();
        assertEquals(10, game.state);
        assertTrue(game.image != null);
        game.state = 2;
        Host.press(game, KeyState.FIRE);
        assertEquals(2, game.menu.page);
        Host.press(game, KeyState.DOWN);
        assertEquals(2, game.menu.selection);
        Host.press(game, KeyState.UP);
        Host.press(game, KeyState.UP);
        assertEquals(4, game.menu.selection);

        // Continue (item 0) is not offered on a new profile, so up from Play wraps to Exit.
        // Start again on the same record store: state 1 loads everything anew.
        game.loadIndex = 1;
        game.changeState(1);
        // Seven ticks are enough for state 1 to finish loading and return to the menu.
        Host.ticks(game, 7);
        assertEquals(2, game.state);
        // Page 2 rather than 25 shows the profile saved by the first start was found.
        assertEquals(2, game.menu.page);
    }
}

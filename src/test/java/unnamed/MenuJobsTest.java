/*
 * Runs two menu jobs on the live MIDlet. The first types a profile name on the character grid and
 * then waits for the portal. The second leaves the game through its leaving screen. The first test
 * ticks a stopped game through Host. The second keeps the game's own loop running and sends key
 * codes through the renderer, sleeping between them so that the loop takes in each press and
 * release.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuJobsTest {
    @Test
    public void typingANameThenWaitingForThePortal() throws Exception {
        Game game = Host.startStopped();
        // choose(3) opens page 22, whose entered name is text 117. RIGHT with two FIREs types BB,
        // and UP with FIRE types 7.
        game.choose(3);
        assertEquals(22, game.menu.page);
        Host.press(game, KeyState.RIGHT);
        Host.press(game, KeyState.FIRE);
        Host.press(game, KeyState.FIRE);
        Host.press(game, KeyState.UP);
        Host.press(game, KeyState.FIRE);
        assertEquals("BB7", game.texts[117].toString());
        // Row 6 ends with '\' (erase) and '[' (finish).
        Host.press(game, KeyState.RIGHT);
        Host.press(game, KeyState.RIGHT);
        Host.press(game, KeyState.RIGHT);
        Host.press(game, KeyState.FIRE);
        assertEquals("BB", game.texts[117].toString());
        Host.press(game, KeyState.RIGHT);
        Host.press(game, KeyState.FIRE);
        // Finishing stores the name in the session and starts the portal wait, state 7.
        assertEquals(7, game.state);
        assertEquals("BB", game.session.userName);

        // The wait runs out after 500 or 501 ticks. The game then returns to menu page 2 and
        // clears resetState.
        Host.ticks(game, 499);
        assertEquals(7, game.state);
        Host.ticks(game, 2);
        assertEquals(2, game.state);
        assertEquals(2, game.menu.page);
        assertEquals(0, game.session.resetState);
        // Saved as the code saves a session that is not signed in.
        assertEquals("DEFAULTUSER", game.session.userName);

        // Page 23 is opened with flags[8] set. Actor 23 shows the gold in [6] and points with [9]
        // to card 26, whose [1] also holds the gold. FIRE goes back to page 2.
        game.flags[8] = 1;
        game.choose(4);
        assertEquals(23, game.menu.page);
        assertEquals(game.gold, game.actorTable[23][6]);
        assertEquals(26, game.actorTable[23][9]);
        assertEquals(game.gold, game.cardTable[26][1]);
        Host.press(game, KeyState.FIRE);
        assertEquals(2, game.menu.page);
    }

    @Test
    public void exitFromTheMenuThroughTheLeavingScreen() throws Exception {
        // What the host shows: its answer to a platformRequest.
        final StringBuffer shown = new StringBuffer();
        // The listener gathers what the host shows. After the right soft key it must stay empty.
        // After the left soft key it holds the host's answer to the platformRequest for
        // GameBase.infoUrl.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                shown.append(text);
            }
        });
        Game game = Host.start();
        exit(game, KeyState.SOFT_RIGHT);
        assertEquals(0, game.exitCode);
        assertEquals(true, game.tickEnabled);
        assertEquals("", shown.toString());

        // Started again: the left soft key leaves through ExitHandler, asking for the product page.
        Host.start();
        exit(game, KeyState.SOFT_LEFT);
        assertEquals(1, game.exitCode);
        assertFalse(game.tickEnabled);
        // The host's message arrives on another thread, so this waits up to 40 × 50 ms for it.
        for (int i = 0; i < 40 && shown.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("MIDlet requests that the device handle the following URL: " + GameBase.infoUrl,
            shown.toString());
    }

    private void exit(Game game, int softKey) throws Exception {
        // Item 4 of page 2 is text 5. Choosing it switches the renderer to mode 1, the leaving
        // screen, where a soft key ends the loop.
        game.menu.setPage(2);
        game.menu.selection = 4;
        tap(game, KeyState.FIRE);
        assertEquals(1, game.renderer.mode);
        tap(game, softKey);
        assertFalse(game.running);
    }

    /** A key on the running game, by way of the screen's key events. */
    private void tap(Game game, int key) throws Exception {
        // -6 and -7 are the soft keys in Renderer.bit. -5 is left to getGameAction, which the test
        // counts on to give FIRE.
        int code = key == KeyState.FIRE ? -5 : key == KeyState.SOFT_LEFT ? -6 : -7;
        game.renderer.keyPressed(code);
        // The 200 ms pauses let the running loop take a tick with the key down, and then one with
        // it up.
        Thread.sleep(200);
        game.renderer.keyReleased(code);
        Thread.sleep(200);
    }
}

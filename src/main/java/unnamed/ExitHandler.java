package unnamed;

import com.trantorgames.Kybernator;

/**
 * Ends the game with an exit code that is not 0. Such a code asks to show the product page on
 * the portal (GameBase.infoUrl); there is no portal here, so the page is not opened and the
 * MIDlet just closes.
 */
public class ExitHandler {
    private Kybernator midlet;

    public ExitHandler(Kybernator midlet) {
        this.midlet = midlet;
    }

    public void exit(int exitCode) {
        this.midlet.destroyApp(false);
    }
}

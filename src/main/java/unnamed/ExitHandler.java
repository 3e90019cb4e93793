package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import com.trantorgames.Kybernator;

/**
 * Ends the game with an exit code that is not 0. Such a code asks the phone to open the product
 * page (GameBase.infoUrl) through the MIDlet's platformRequest, then the MIDlet closes.
 */
public class ExitHandler {
    private Kybernator midlet;

    public ExitHandler(Kybernator midlet) {
        this.midlet = midlet;
    }

    public void exit(int exitCode) {
        try {
            this.midlet.platformRequest(GameBase.infoUrl);
        } catch (ConnectionNotFoundException e) {
            // The phone can't open the page: the MIDlet closes all the same.
        }
        // destroyApp calls notifyDestroyed, so the MIDlet ends right after the request whether or
        // not the page could be opened.
        this.midlet.destroyApp(false);
    }
}

package unnamed;

/**
 * Stand-in for the portal account. There is no portal here: the session never signs in or
 * connects, so saves go under DEFAULTUSER and a wait for the portal (state 7) runs out.
 */
public class Session {
    private static Session instance;

    /**
     * Both names start as DEFAULTUSER, the name that a session which is not signed in saves under.
     */
    public String userId = "DEFAULTUSER";
    public String token = "";
    public boolean needsSave;
    /** Portal request in progress; the wait of state 7 clears it when it runs out. */
    public int resetState;
    public String profileName;
    public String userName = "DEFAULTUSER";
    public String password = "^PASSWORD^";
    public boolean signedIn;
    public boolean connected;

    /**
     * Created on first use and shared afterwards.
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }
}

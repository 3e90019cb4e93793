package unnamed;

/**
 * A screen shown over the game in play, such as the ending (22).
 */
public class Screen {
    /**
     * While set, this screen is shown over play; screenId says which screen it is.
     */
    public boolean visible;
    public int screenId;
}

package unnamed;

/**
 * The level choice and the progress behind it: grid[stage][level in stage] is 1 for a cleared
 * level.
 */
public class Board {
    /** Set once the first level is cleared; the choice then follows the progress in grid. */
    public static boolean blocked;

    public int level;

    /** Chooses a level of a stage; stage -1 chooses from the progress: the first level not cleared. */
    public void setLevel(int level, int stage) {
        int[][] grid = Game.getInstance().grid;
        if (stage >= 0) {
            // There are five levels to a stage: stage 2, level 3 is level 13.
            level += stage * 5;
        } else if (blocked) {
            level = 0;
            // The scan stops at 19, the last of grid's 20 cells, so with every level cleared the
            // choice stays on level 19.
            while (level < 19 && grid[level / 5][level % 5] != 0) {
                level++;
            }
        }
        this.level = level;
    }

    /** Marks the level in play as cleared and chooses the next one. */
    public void refresh() {
        Game game = Game.getInstance();
        game.grid[game.level / 5][game.level % 5] = 1;
        blocked = true;
        setLevel(0, -1);
    }
}

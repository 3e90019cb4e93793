/*
 * Checks what follows a defeated boss: the gold credited, the coin count-up, the progress grid,
 * the page shown next and the save. Each test starts a level with its enemies put away, sets
 * bossDefeated directly and ticks the stopped game through Host. After 41 ticks the level-end work
 * is done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelEndTest {
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.startStopped();
    }

    @Test
    public void aLevelEndCreditsTheCoinsAndCountsThemUp() {
        Host.play(game, 0, true);
        game.gold = 0;
        game.pendingCoins = 3;
        game.bossDefeated = true;
        // 3 pending coins are already credited as 300 gold, which is 100 per coin. The next three
        // ticks count them into coins until pendingCoins is 0.
        Host.ticks(game, 41);
        assertEquals(5, game.state);
        assertEquals(16, game.menu.page);
        assertEquals(300, game.gold);
        Host.ticks(game, 3);
        assertEquals(300, game.coins);
        assertEquals(0, game.pendingCoins);
        assertEquals(1, game.grid[0][0]);
        // Next level: level 1 of the progress.
        Host.press(game, KeyState.FIRE);
        assertEquals(3, game.state);
        assertEquals(1, game.level);
    }

    @Test
    public void theFifthLevelPaysTheStageBonus() {
        Host.play(game, 4, true);
        game.gold = 0;
        game.bossDefeated = true;
        Host.ticks(game, 41);
        // Level 4 pays 5000 and returns to state 2, not 5. Text 19 is built from texts 20 and 31,
        // and ends with text 18 and the gold padded to six digits, the way show writes it in
        // RulesTest.
        assertEquals(5000, game.gold);
        assertEquals(2, game.state);
        assertEquals(16, game.menu.page);
        String message = game.texts[19].toString();
        assertTrue(message.startsWith(game.texts[20].toString() + game.texts[31]));
        assertTrue(message.endsWith(game.texts[18] + "005000"));
    }

    @Test
    public void theTwentiethLevelShowsTheEndingThenTheMenu() {
        Host.play(game, 19, true);
        game.gold = 0;
        game.bossDefeated = true;
        Host.ticks(game, 41);
        // Level 19 pays 10000 and raises screen 22. FIRE on that screen leads to menu page 2.
        assertEquals(10000, game.gold);
        assertTrue(game.screen.visible);
        assertEquals(22, game.screen.screenId);
        Host.press(game, KeyState.FIRE);
        assertEquals(2, game.state);
        assertEquals(2, game.menu.page);
    }

    @Test
    public void goldAndProgressAreReadBackAfterTheSave() {
        Host.play(game, 0, true);
        game.gold = 1234;
        game.bossDefeated = true;
        Host.ticks(game, 41);
        // Gold and the grid cell are cleared, so only loadProfile can bring back 1234 and 1.
        game.gold = 0;
        game.grid[0][0] = 0;
        game.saves.loadProfile(null);
        assertEquals(1234, game.gold);
        assertEquals(1, game.grid[0][0]);
        assertTrue(Board.blocked);
        // Once the profile is loaded, asking setLevel for level 0 ends on level 1.
        game.board.setLevel(0, -1);
        assertEquals(1, game.board.level);
    }

    @Test
    public void goldStopsAtSevenDigits() {
        game.gold = 9999990;
        // 9999990 plus 50 is capped at 9999999, the largest value with seven digits.
        game.saves.addGold(50);
        assertEquals(9999999, game.gold);
    }
}

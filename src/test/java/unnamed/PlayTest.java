/*
 * Checks the player against bullets, shots, a boss and the loss of the last life, on level 0 with
 * its enemies put away and the game ticked by hand. Bullets are written straight into
 * Enemy.bullets with a matching bulletCount. Slot [0] marks a bullet live, [1] picks its row of
 * bulletStats, [2] and [3] are its speeds, and [4] and [5] its position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.startStopped();
    }

    @Test
    public void anEnemyBulletHurtsAndKnocksThePlayer() {
        Host.play(game, 0, true);
        assertEquals(3, game.state);
        // A type 0 bullet 40 px to the right moves at -6 px per tick and reaches the player within
        // 8 ticks. It takes bulletStats[0][3] off the energy of 1000, starts the hit timer and
        // pushes the player left of startX.
        int[] bullet = Enemy.bullets[0];
        bullet[0] = 1;
        bullet[1] = 0;
        bullet[2] = -6;
        bullet[3] = 0;
        bullet[4] = game.playerX + 40;
        bullet[5] = game.playerY + 10;
        bullet[6] = Enemy.bulletStats[0][0];
        bullet[8] = -1;
        Enemy.bulletCount = 1;
        Host.ticks(game, 8);
        assertEquals(0, bullet[0]);
        assertEquals(1000 - Enemy.bulletStats[0][3], game.energy);
        assertTrue(game.playerHitTimer > 0);
        assertTrue(game.playerX < game.startX);
    }

    @Test
    public void aHomingBulletWithNoXSpeedTurnsToThePlayer() {
        Host.play(game, 0, true);
        // Past its arc, beside the player more than above: the x axis takes the bullet's speed.
        int[] bullet = Enemy.bullets[0];
        bullet[0] = 1;
        bullet[1] = 6;
        bullet[2] = 0;
        bullet[3] = 5;
        bullet[4] = game.playerX + 13 + 40;
        bullet[5] = game.playerY + 16 - 30;
        bullet[8] = 1;
        bullet[9] = Enemy.bulletArcs[1].length;
        bullet[10] = 3;
        Enemy.bulletCount = 1;
        game.updateState();
        assertEquals(-5, bullet[2]);
        assertEquals(game.playerX + 13 + 35, bullet[4]);
        Host.ticks(game, 12);
        assertEquals(0, bullet[0]);
        assertEquals(1000 - Enemy.bulletStats[6][3], game.energy);
    }

    @Test
    public void shotsKillAnEnemyForItsScore() {
        Host.play(game, 0, true);
        int score = game.score;
        Enemy enemy = game.enemies[0];
        enemy.spawn(12, 5, 14);
        // FIRE is held for up to 200 ticks until the type 12 enemy dies. The kill counts once and
        // adds enemyStats[12][11] to the score.
        game.keys.held = KeyState.FIRE;
        for (int t = 0; t < 200 && enemy.active; t++) {
            game.updateState();
        }
        game.keys.held = 0;
        assertFalse(enemy.active);
        assertEquals(1, game.killCount);
        assertEquals(score + Enemy.enemyStats[12][11], game.score);
    }

    @Test
    public void aDefeatedBossEndsTheLevel() {
        Host.play(game, 0, true);
        Enemy boss = game.enemies[0];
        boss.spawn(6, 5, 14);
        // With health 1, one shot defeats the type 6 enemy. The level then ends as in
        // LevelEndTest: state 5, page 16.
        boss.health = 1;
        game.keys.held = KeyState.FIRE;
        for (int t = 0; t < 200 && game.state == 3; t++) {
            game.updateState();
        }
        game.keys.held = 0;
        assertTrue(game.bossDefeated);
        assertEquals(5, game.state);
        assertEquals(16, game.menu.page);
    }

    @Test
    public void losingTheLastLifeGoesBackToTheMenu() {
        Host.play(game, 0, true);
        game.lives = 0;
        // With no lives left, the hit returns to menu page 2 and clears flags[0], which hides
        // Continue in Menu.shown.
        game.hurtPlayer(true, game.playerX, 1000);
        assertEquals(2, game.state);
        assertEquals(2, game.menu.page);
        assertEquals(0, game.flags[0]);
    }
}

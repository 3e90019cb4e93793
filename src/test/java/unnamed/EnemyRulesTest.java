/*
 * Drives one enemy of level 0 at a time, tick by tick, to check a movement or combat rule. The
 * game runs with its own loop stopped, so each test calls update itself. The class setup plays
 * level 0 with every enemy put away, so only the enemy a test spawns is active. Each test uses its
 * own slot and sets active to false at the end, so that later tests in the class do not meet it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EnemyRulesTest {
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.startStopped();
        Host.play(game, 0, true);
    }

    @Test
    public void aWalkerTurnsAtTheEdgeOfItsPlatform() {
        // Level 0 has a platform on row 11 from column 20 to 31.
        Enemy walker = game.enemies[0];
        // Type 5 is spawned at column 30, row 10, on the platform. If it ever stepped past an edge
        // it would fall, and its posY would change during the 300 ticks.
        walker.spawn(5, 30, 10);
        int y = walker.posY;
        for (int t = 0; t < 300; t++) {
            walker.update();
            assertEquals(y, walker.posY);
        }
        walker.active = false;
    }

    @Test
    public void aStriderTurnsAtTheRightEdgeOfTheMap() {
        // Type 20 walks in 34 px strides; level 0's floor runs to the wall in column 149.
        Enemy strider = game.enemies[4];
        strider.spawn(20, 140, 17);
        for (int t = 0; t < 20; t++) {
            // Each pass puts the strider back at x 2314 next to the wall, moving right, with its
            // stride at the last frame, so that the next update finishes a stride. After that
            // update it must be heading left or be gone.
            strider.posX = 2314;
            strider.velX = Math.abs(strider.velX);
            strider.frame = strider.currentSprite.lastFrame();
            strider.update();
            assertTrue(strider.velX < 0 || !strider.active);
        }
        strider.active = false;
    }

    @Test
    public void aKillOverAColumnWithNoGroundDropsNothing() {
        Enemy enemy = game.enemies[3];
        enemy.spawn(12, 80, 10);
        // These are the column and row of the enemy's centre, in 16 px tiles.
        int col = (enemy.posX + (enemy.currentSprite.width >> 1)) / 16;
        int row = (enemy.posY + (enemy.currentSprite.height >> 1)) / 16;
        // Index 2 is zeroed in rows 0 to 19 of that column, so no kill can find ground there. The
        // assert below then shows that nothing was placed at the enemy's own tile.
        for (int r = 0; r < 20; r++) {
            game.tileMap[r][col][2] = 0;
        }
        // Half the kills try a drop: each would look for ground down to the map's bottom.
        for (int kill = 0; kill < 30; kill++) {
            enemy.die(true, false);
        }
        assertEquals(0, game.tileMap[row][col][2]);
    }

    @Test
    public void aDestroyedSegmentRegrows() {
        Enemy boss = game.enemies[1];
        boss.spawn(16, 140, 16);
        int[] segment = Enemy.segments[1];
        int top = segment[5] + 2;
        // Two equal hits inside the box of segment 1 (from x segment[4], 2 px below segment[5])
        // destroy it: segment[9] drops to 0 and the counter in segment[0] starts at 60.
        boss.checkHit(segment[4], segment[4] + 20, top, top + 4, 0, 0, 8, true);
        boss.checkHit(segment[4], segment[4] + 20, top, top + 4, 0, 0, 8, true);
        assertEquals(0, segment[9]);
        assertEquals(60, segment[0]);
        // After 60 updates the counter reaches 0 and the segment grows back to the full sprite
        // height, with 150 in segment[1].
        for (int t = 0; t < 60; t++) {
            boss.update();
        }
        assertEquals(0, segment[0]);
        assertEquals(150, segment[1]);
        assertEquals(boss.currentSprite.height, segment[9]);
        boss.active = false;
    }

    @Test
    public void theWaypointPathWrapsWithinItsPoints() {
        // These are four corners as column, row pairs. waypointCount is set to the 8 ints, so
        // waypointIndex must stay in 0 to 7.
        int[] path = {128, 8, 145, 8, 145, 14, 128, 14};
        System.arraycopy(path, 0, Enemy.waypoints, 0, path.length);
        Enemy.waypointCount = path.length;
        Enemy.waypointIndex = 0;
        Enemy boss = game.enemies[2];
        boss.spawn(11, 136, 11);
        int arrivals = 0;
        for (int t = 0; t < 2000; t++) {
            int index = Enemy.waypointIndex;
            boss.update();
            // An arrival is a tick on which waypointIndex changes. More than four of them in 2000
            // ticks shows the boss keeps going from point to point.
            arrivals += index != Enemy.waypointIndex ? 1 : 0;
            assertTrue(Enemy.waypointIndex >= 0 && Enemy.waypointIndex < Enemy.waypointCount);
        }
        assertTrue(arrivals > 4);
        boss.active = false;
    }
}

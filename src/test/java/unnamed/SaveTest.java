/*
 * Saves and reads back the profile in the host's in-memory record store, on a game with its loop
 * stopped. A user's store holds 39 records, and one of any other size is made anew when the
 * profile loads. The tests share one game and each sets the fields it checks, so the order they
 * run in does not matter.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Host.startStopped();
    }

    @Test
    public void theProfileIsMadeThenReadBack() throws Exception {
        // Starting the game has already made the DEFAULTUSER store with 39 records.
        assertEquals(39, RecordStore.openRecordStore("DEFAULTUSER", false).getNumRecords());
        game.continueAvailable = false;
        game.level = 7;
        game.lives = 2;
        game.gold = 4321;
        game.score = 98765;
        game.stage = 1;
        game.weaponLevel = 3;
        game.tableW[2] = 17;
        // Every field is zeroed after the save, so the asserts show values read from the store.
        // flags[8] reads back as 1, and flags[0] as 0 because continueAvailable was false.
        game.saves.saveProfile("DEFAULTUSER", false);
        game.level = game.lives = game.gold = game.score = game.stage = game.weaponLevel = game.tableW[2] = 0;
        game.saves.loadProfile(null);
        assertEquals(7, game.level);
        assertEquals(2, game.lives);
        assertEquals(4321, game.gold);
        assertEquals(98765, game.score);
        assertEquals(1, game.stage);
        assertEquals(3, game.weaponLevel);
        assertEquals(1, game.flags[8]);
        assertEquals(17, game.tableW[2]);
        assertEquals(0, game.flags[0]);
    }

    @Test
    public void aLevelLeftInPlayIsResumedFromTheSnapshot() throws Exception {
        game.weaponLevel = 0;
        // Level 5 is played with its enemies live for 20 ticks. An enemy is then hurt and a bullet
        // is put in slot 4, and each enemy's state is recorded to compare after resuming.
        Host.play(game, 5, false);
        Host.ticks(game, 20);
        Enemy hurt = game.enemies[3];
        hurt.health -= 120;
        int[] bullet = {1, 0, -6, 0, 700, 200, 32, 0, -1, 0, 0};
        System.arraycopy(bullet, 0, Enemy.bullets[4], 0, bullet.length);
        Enemy.bulletCount = 5;
        int[][] enemies = new int[40][];
        for (int i = 0; i < 40; i++) {
            Enemy e = game.enemies[i];
            enemies[i] = new int[] {e.active ? 1 : 0, e.type, e.posX, e.posY, e.health, e.state, e.frame};
        }
        int[] waypoints = Enemy.waypoints.clone();
        int waypointIndex = Enemy.waypointIndex;
        int playerX = game.playerX;
        // An empty slot: the enemies after it keep their own records.
        Enemy empty = game.enemies[2];
        // Slot 2 is put back after loading and before choose(1), so the resumed level fills it
        // from the snapshot as well.
        game.enemies[2] = null;
        // SOFT_RIGHT during play goes back to the menu and saves, with flags[0] set to offer
        // Continue.
        Host.press(game, KeyState.SOFT_RIGHT);
        assertEquals(2, game.state);
        assertEquals(1, game.flags[0]);

        // A later start: the loaded snapshot fills the slots, whatever they held.
        for (int i = 0; i < 40; i++) {
            // Enemies, the bullet, the waypoints and playerX are cleared, so only the snapshot can
            // restore them.
            if (game.enemies[i] != null) {
                game.enemies[i].reset(false);
            }
        }
        Enemy.bullets[4][0] = 0;
        java.util.Arrays.fill(Enemy.waypoints, 0);
        game.playerX = 0;
        game.saves.loadProfile(null);
        assertTrue(game.wasResumed);
        assertEquals(1, game.flags[0]);
        game.enemies[2] = empty;
        // Text 1 is Continue, which resumes play in state 3.
        game.choose(1);
        assertEquals(3, game.state);
        for (int i = 0; i < 40; i++) {
            Enemy e = game.enemies[i];
            assertArrayEquals(enemies[i], new int[] {e.active ? 1 : 0, e.type, e.posX, e.posY, e.health, e.state, e.frame});
        }
        assertArrayEquals(bullet, Enemy.bullets[4]);
        assertEquals(5, Enemy.bulletCount);
        assertArrayEquals(waypoints, Enemy.waypoints);
        assertEquals(waypointIndex, Enemy.waypointIndex);
        assertEquals(playerX, game.playerX);
        // The tile map comes back with the snapshot, checked here at one cell.
        assertEquals(240, game.tileMap[17][40][2]);
        Host.ticks(game, 20);
    }

    @Test
    public void aStoreOfTheWrongSizeIsMadeAnew() throws Exception {
        // The store is made anew holding one 4-byte record. Loading finds the wrong count, makes a
        // full store of 39 records again and offers no Continue.
        RecordStore.deleteRecordStore("DEFAULTUSER");
        RecordStore store = RecordStore.openRecordStore("DEFAULTUSER", true);
        store.addRecord(new byte[4], 0, 4);
        store.closeRecordStore();
        game.gold = 55;
        game.saves.loadProfile(null);
        assertEquals(39, RecordStore.openRecordStore("DEFAULTUSER", false).getNumRecords());
        assertFalse(game.continueAvailable);
    }

    @Test
    public void levelTwentyGivesNoContinue() {
        game.continueAvailable = true;
        game.hasGameState = true;
        // Even with continueAvailable and hasGameState set, a save at level 20 reads back with no
        // Continue and flags[0] at 0.
        game.level = 20;
        game.saves.saveProfile("DEFAULTUSER", false);
        game.saves.loadProfile(null);
        assertFalse(game.continueAvailable);
        assertEquals(0, game.flags[0]);
    }

    @Test
    public void aSessionNotSignedInSavesUnderDefaultUser() throws Exception {
        game.session.userName = "BOB";
        // The session is not signed in, so the save goes under DEFAULTUSER. Record 1 of PROFILES
        // decodes to that name, and no store named BOB is made.
        game.saves.saveProfile("BOB", false);
        assertEquals("DEFAULTUSER", game.session.userName);
        assertEquals("DEFAULTUSER", game.codec.decodeString(RecordStore.openRecordStore("PROFILES", false).getRecord(1)));
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("BOB"));
    }
}

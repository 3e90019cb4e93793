/*
 * Persists a player profile and an optional mid-game snapshot to MIDP record stores, and restores
 * them into the shared Game, Session and Enemy state. A one-record store named PROFILES holds the
 * current profile name. A store named after that profile holds 39 records, of which the first 17
 * carry credentials, progression, five tables and the snapshot flag. A store named GAMESTATE_ plus
 * the profile name holds 56 records for the snapshot. loadProfile reads these in a fixed order and
 * saveProfile writes them in the same order, with encodeArray and decodeArray turning int arrays
 * into 4-byte records and back; loadProfile creates a missing profile store and has saveProfile
 * fill it, since saveProfile only overwrites that store's existing records with setRecord.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Singleton. Besides the static instance, its only field is the Game reference, so every call
 * reads and writes Game, Session and Enemy fields directly rather than returning values.
 */
public class SaveManager extends GameBase {

    /**
     * Taken once, when the singleton is built on the first getInstance call, and never refreshed
     * afterwards.
     */
    private Game game = Game.getInstance();

    private static SaveManager instance;

    private SaveManager() {
    }

    /**
     * Creates the single instance lazily on the first call and returns that same object on every
     * later call; the private constructor makes this the only way to obtain one.
     */
    public static SaveManager getInstance() {
        if (instance == null) {
            instance = new SaveManager();
        }
        return instance;
    }

    /**
     * Adds amount and caps the total at 9999999; e.g. 9999990 plus 20 gives 10000010, which is cut
     * to 9999999. Only the upper bound is checked.
     */
    public void addGold(int amount) {
        game.gold += amount;
        if (game.gold > 9999999) {
            game.gold = 9999999;
        }
    }

    /**
     * Loads the named profile into Game and Session, or the profile recorded in PROFILES when
     * userName is null. Returns true only when PROFILES did not hold exactly one record and was
     * rebuilt around DEFAULTUSER. Every exception is swallowed, so a failure midway keeps the
     * fields already loaded and returns the flag as set so far.
     */
    public boolean loadProfile(String userName) {
        boolean reset = false;

        try {
            // Opened with create set, so a first run gets an empty store here rather than an
            // exception; its zero records then fall into the rebuild below.
            RecordStore records = RecordStore.openRecordStore("PROFILES", true);
            // Any count other than one, including zero, discards the store and rebuilds it with a
            // single DEFAULTUSER record. The passed userName is then replaced, so the caller's
            // name is ignored on that path.
            if (records.getNumRecords() != 1) {
                records.closeRecordStore();

                // The store is closed first because deleteRecordStore refuses a store that is
                // still open.
                RecordStore.deleteRecordStore("PROFILES");
                records = RecordStore.openRecordStore("PROFILES", true);
                records.addRecord(game.codec.encodeString("DEFAULTUSER"), 0, "DEFAULTUSER".length());
                userName = "DEFAULTUSER";
                reset = true;
            }
            // Null means use the stored current profile; record 1 of PROFILES holds its name, as
            // written by saveProfile or by the rebuild above.
            if (userName == null) {
                userName = game.codec.decodeString(records.getRecord(1));
            }
            records.closeRecordStore();
            // Each profile has its own store, named by the profile name itself and opened with
            // create set.
            records = RecordStore.openRecordStore(userName, true);
            int recNum = records.getNumRecords();
            // Exactly 39 records marks a usable store. Any other count leads to 39 empty records
            // that saveProfile then fills, with reset set so the progression records get zeros
            // instead of the current Game values.
            if (recNum != 39) {
                // Profile store missing or malformed: recreate it with empty records
                records.closeRecordStore();
                RecordStore.deleteRecordStore(userName);
                records = RecordStore.openRecordStore(userName, true);
                // In a freshly created store each addRecord(null, 0, 0) adds an empty record,
                // giving ids 1 to 39.
                for (int i = 1; i <= 39; i++) {
                    records.addRecord(null, 0, 0);
                }
                records.closeRecordStore();
                // This must come after the 39 empty records exist, because saveProfile writes with
                // setRecord, which fails on ids that are not there yet. saveProfile reopens the
                // store itself, which is why it is closed just above.
                saveProfile(userName, true);
                // On this path the name goes to profileName, and continue is turned off because
                // there is no loaded progression to resume.
                Session.getInstance().profileName = userName;
                game.continueAvailable = false;
            } else {
                // Load identity info
                int index = 1;
                // Profile store layout: records 1 and 2 are user name and password, 3 to 9 single
                // ints (level, lives, gold, continue flag, score, stage, weapon level), 10 to 14
                // the five tables, and 15 to 17 the snapshot flag and two progress counters.
                Session.getInstance().userName = game.crypto.decrypt(game.codec.decodeString(records.getRecord(index++)));
                // saveProfile encrypts and then encodes, so each credential record is decoded
                // first and then decrypted.
                Session.getInstance().password = game.crypto.decrypt(game.codec.decodeString(records.getRecord(index++)));

                // Load Progression
                game.level = game.codec.readInt(records.getRecord(index++), 0, 4);
                game.lives = game.codec.readInt(records.getRecord(index++), 0, 4);
                game.gold = game.codec.readInt(records.getRecord(index++), 0, 4); 
                // The continue flag is true only for a stored 1; any other value, including the
                // zero written by a reset, reads as false.
                game.continueAvailable = game.codec.readInt(records.getRecord(index++), 0, 4) == 1;
                game.score = game.codec.readInt(records.getRecord(index++), 0, 4);
                game.stage = game.codec.readInt(records.getRecord(index++), 0, 4);
                game.weaponLevel = game.codec.readInt(records.getRecord(index++), 0, 4);
                // flags[8] is not stored; it is derived here as 1 when the weapon level is nonzero
                // and 0 otherwise.
                game.flags[8] = game.weaponLevel != 0 ? 1 : 0;
                // speed is also derived, by looking up the loaded stage in stageTable. A stage
                // outside the table's range throws, and the outer catch then ends loading with the
                // remaining fields unchanged.
                game.speed = game.stageTable[game.stage];

                // Records 10 to 14 fill grid, tableY, tableW, tableX and tableZ in place. The
                // records carry no sizes, so the arrays must already have the dimensions they had
                // when saved.
                decodeArray(game.grid, records.getRecord(index++));
                decodeArray(game.tableY, records.getRecord(index++));
                decodeArray(game.tableW, records.getRecord(index++));
                decodeArray(game.tableX, records.getRecord(index++));
                decodeArray(game.tableZ, records.getRecord(index++));

                // Board.blocked is recomputed from the freshly loaded grid: it is set when the
                // grid's first cell is nonzero or when game.board is still null.
                Board.blocked = game.grid[0][0] != 0 || game.board == null;
                // sessionReady is set only on this path, after the stored tables are in place; the
                // rebuild path leaves it unchanged.
                game.sessionReady = 1;

                // Load Progress
                game.hasGameState = game.codec.readInt(records.getRecord(index++), 0, 4) == 1;
                // Record 15, read just above, says whether a GAMESTATE snapshot was saved; records
                // 16 and 17 hold the two progress counters.
                game.progressA = game.codec.readInt(records.getRecord(index++), 0, 4);
                game.progressB = game.codec.readInt(records.getRecord(index++), 0, 4);
                // Resuming requires the stored continue flag and a level below 20. E.g. level 20
                // with continue set still clears continue, flags[0] and wasResumed, and the
                // snapshot is then not read even if record 15 says one exists.
                if (!game.continueAvailable || game.level >= 20) {
                    game.flags[0] = 0;
                    game.continueAvailable = false;
                    game.wasResumed = false;
                } else {
                    game.flags[0] = 1;
                    game.wasResumed = true;
                    // The snapshot is read only when resuming and record 15 was 1. A failure
                    // inside this inner try only clears hasGameState; the profile load itself
                    // still completes and closes its store.
                    if (game.hasGameState) {
                        try {
                            // i walks the snapshot records from 1, where record 1 is the packed
                            // block of scalar fields.
                            int i = 1;

                            // The store name is GAMESTATE_ followed by the profile name, matching
                            // the name saveProfile builds.
                            RecordStore stateRecords = RecordStore.openRecordStore(new StringBuffer().append("GAMESTATE_").append(userName).toString(), true);
                            recNum = stateRecords.getNumRecords();
                            // A count other than 56 means there is no usable snapshot. The store
                            // is left as it is here; only saveProfile rebuilds it.
                            if (recNum != 56) {
                                game.hasGameState = false;
                            } else {
                                // Record 1 packs 71 four-byte values back to back, 284 bytes, read
                                // at offsets 0, 4, 8 and so on in exactly saveProfile's write
                                // order. Adding, removing or reordering a field has to be done in
                                // both methods at once, or every later field shifts by 4 bytes.
                                byte[] statesData = stateRecords.getRecord(i++);
                                int pos = 0;
                                game.playerX = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.playerY = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.energy = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.playerFacing = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.bossDefeated = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.killCount = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                // selection is stored as 1 for SELECTED_ON and 0 otherwise, so any
                                // stored value other than 1 restores SELECTED_OFF.
                                game.selection = game.codec.readInt(statesData, pos, 4) == 1 ? Game.SELECTED_ON : Game.SELECTED_OFF;
                                pos += 4;
                                game.bossDefeatTimer = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state9 = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.state10 = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.state11 = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.state12 = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.coins = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.pendingCoins = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.mode = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.playerHitTimer = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.playerFall = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.playerKnock = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.startX = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.startY = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.shotCooldown = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state22 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state23 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state24 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state25 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state26 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state27 = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.state28 = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.state29 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state30 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state31 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state32 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state33 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                // Only the first entry of each of the four slots rows is saved and
                                // restored; the rest of slots keeps its current values.
                                game.slots[0][0] = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.slots[1][0] = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.slots[2][0] = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.slots[3][0] = game.codec.readInt(statesData, pos, 4); 
                                pos += 4; 
                                game.state38 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state39 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state40 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state41 = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.state42 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state43 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state44 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state45 = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.state46 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state47 = game.codec.readInt(statesData, pos, 4) == 1;
                                pos += 4;
                                game.state48 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state49 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state50 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state51 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state52 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state53 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state54 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state55 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state56 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state57 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state58 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state59 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state60 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state61 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state62 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state63 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state64 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state65 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state66 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state67 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state68 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state69 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                game.state70 = game.codec.readInt(statesData, pos, 4);
                                pos += 4;
                                // The last packed field is read without advancing pos, which is
                                // reset to 0 for each enemy record below.
                                game.state71 = game.codec.readInt(statesData, pos, 4);
                                // Records 2 to 8 restore table1 to table7 in place, again relying
                                // on unchanged array dimensions.
                                decodeArray(game.table1, stateRecords.getRecord(i++));
                                decodeArray(game.table2, stateRecords.getRecord(i++));
                                decodeArray(game.table3, stateRecords.getRecord(i++));
                                decodeArray(game.table4, stateRecords.getRecord(i++));
                                decodeArray(game.table5, stateRecords.getRecord(i++));
                                decodeArray(game.table6, stateRecords.getRecord(i++));
                                decodeArray(game.table7, stateRecords.getRecord(i++));
                                // Records 9 to 15 restore Enemy's shared static data: stats,
                                // bullets with their count, waypoints with their count and current
                                // index, and platforms. The two counts and the index are single
                                // ints rather than arrays.
                                decodeArray(Enemy.enemyStats, stateRecords.getRecord(i++));
                                decodeArray(Enemy.bullets, stateRecords.getRecord(i++));
                                Enemy.bulletCount = game.codec.readInt(stateRecords.getRecord(i++), 0, 4);
                                decodeArray(Enemy.waypoints, stateRecords.getRecord(i++));
                                Enemy.waypointCount = game.codec.readInt(stateRecords.getRecord(i++), 0, 4);
                                Enemy.waypointIndex = game.codec.readInt(stateRecords.getRecord(i++), 0, 4);
                                decodeArray(Enemy.platforms, stateRecords.getRecord(i++));
                                // Records from 16 onward hold one record per enemy slot, so with
                                // 56 records there is room for slots 0 to 40. A longer enemies
                                // array makes getRecord fail, and the inner catch turns that into
                                // hasGameState false.
                                for (int iEnemy = 0; iEnemy < game.enemies.length; iEnemy++) {
                                    // The record is fetched before the null check so that i
                                    // advances for every slot. This keeps slot n tied to record 16
                                    // + n even when some slots are empty; a null slot's record is
                                    // read and ignored.
                                    byte[] enemyData = stateRecords.getRecord(i++);
                                    if (game.enemies[iEnemy] != null) {
                                        // Each enemy record is 34 four-byte fields, 136 bytes, in
                                        // the order saveProfile writes them; booleans restore as
                                        // true only for a stored 1.
                                        pos = 0;
                                        game.enemies[iEnemy].active = game.codec.readInt(enemyData, pos, 4) == 1;
                                        pos += 4;
                                        game.enemies[iEnemy].type = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].posX = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].posY = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].health = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].boundLeft = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].boundTop = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].boundRight = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].boundBottom = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].velX = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].velY = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].knockback = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].flying = game.codec.readInt(enemyData, pos, 4) == 1;
                                        pos += 4;
                                        game.enemies[iEnemy].fallIndex = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].onGround = game.codec.readInt(enemyData, pos, 4) == 1;
                                        pos += 4;
                                        game.enemies[iEnemy].tileRow = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].tileLeft = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].tileRight = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].state = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].cooldown = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].spriteIndex = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].frame = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].facing = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].timer = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].counter = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].subState = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].phase = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].climbIndex = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].isBoss = game.codec.readInt(enemyData, pos, 4) == 1;
                                        pos += 4;
                                        game.enemies[iEnemy].explodesOnDeath = game.codec.readInt(enemyData, pos, 4) == 1;
                                        pos += 4;
                                        game.enemies[iEnemy].stationary = game.codec.readInt(enemyData, pos, 4) == 1;
                                        pos += 4;
                                        game.enemies[iEnemy].tileCol = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].tileColOther = game.codec.readInt(enemyData, pos, 4);
                                        pos += 4;
                                        game.enemies[iEnemy].stuckCounter = game.codec.readInt(enemyData, pos, 4);
                                    }
                                }
                            }
                            // Reached on both the 56-record path and the mismatch path, so the
                            // store is closed either way unless an exception is thrown first.
                            stateRecords.closeRecordStore();
                        } catch (Exception e) {
                            // Any read or decode error drops the snapshot. Values already copied
                            // into Game and the enemies before the error stay as they are.
                            game.hasGameState = false;
                        }
                    }
                }
                // This close covers only the load path; the rebuild path closed its store before
                // calling saveProfile.
                records.closeRecordStore();
            }
        } catch (Exception exception) {
        }

        // True tells the caller that PROFILES was rebuilt; rebuilding the profile store on its own
        // does not set it.
        return reset;
    }

    /**
     * Writes the session credentials and, unless reset is set, the current progression and an
     * optional resume snapshot. With reset set, the progression records are reset to zeros.
     * Nothing is written when storage is disabled, and all exceptions are swallowed.
     */
    public void saveProfile(String userName, boolean reset) {
        try {
            // With storage disabled nothing is opened or written, not even PROFILES.
            if (!game.storageEnabled) {
                return;
            }
            RecordStore rs = RecordStore.openRecordStore("PROFILES", true);
            // Falls back to DEFAULTUSER for a null or empty name, or when the session is neither
            // signed in nor connected. In that case the session credentials are also overwritten
            // with DEFAULTUSER and the fixed literal password before they are written below.
            if (userName == null || userName.length() == 0 || (!Session.getInstance().signedIn && !Session.getInstance().connected)) {
                userName = "DEFAULTUSER";
                Session.getInstance().userName = "DEFAULTUSER";
                Session.getInstance().password = "^PASSWORD^";
            }
            byte[] recordData = game.codec.encodeString(userName);
            // PROFILES must hold exactly one record, the current profile name. Any other count
            // rebuilds it with just this name; otherwise record 1 is overwritten in place.
            if (rs.getNumRecords() != 1) {
                rs.closeRecordStore();

                RecordStore.deleteRecordStore("PROFILES");
                rs = RecordStore.openRecordStore("PROFILES", true);
                rs.addRecord(recordData, 0, recordData.length);
            } else {
                rs.setRecord(1, recordData, 0, recordData.length);
            }
            rs.closeRecordStore();
            // Unlike PROFILES, this store is never sized here. setRecord fails on missing ids, so
            // the 39 records loadProfile creates must already be present; otherwise the first
            // missing id throws and the outer catch drops the rest of the save.
            rs = RecordStore.openRecordStore(userName, true);
            // A small scratch buffer reused for each single-int record. Only its first 4 bytes are
            // ever stored, even after it is replaced by the larger snapshot buffer below.
            byte[] uidBuffer = new byte[4];
            int index = 1;
            // Records 1 and 2: the session user name and password are encrypted and then encoded,
            // which loadProfile undoes in the reverse order.
            recordData = game.codec.encodeString(game.crypto.encrypt(Session.getInstance().userName));
            rs.setRecord(index++, recordData, 0, recordData.length);
            recordData = game.codec.encodeString(game.crypto.encrypt(Session.getInstance().password));
            rs.setRecord(index++, recordData, 0, recordData.length);
            // The normal path writes records 3 to 17 from the live Game state in the order
            // loadProfile reads them; the reset path writes the same records with zeros for the
            // scalars.
            if (!reset) {
                // writeInt fills the first 4 bytes of uidBuffer, and setRecord stores just those 4
                // bytes, so the buffer can be reused for the next value.
                game.codec.writeInt(uidBuffer, 0, game.level, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
                game.codec.writeInt(uidBuffer, 0, game.lives, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
                game.codec.writeInt(uidBuffer, 0, game.gold, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
                // continueAvailable is stored as 1 or 0, the encoding loadProfile tests with == 1.
                game.codec.writeInt(uidBuffer, 0, game.continueAvailable ? 1 : 0, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
                game.codec.writeInt(uidBuffer, 0, game.score, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
                game.codec.writeInt(uidBuffer, 0, game.stage, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
                game.codec.writeInt(uidBuffer, 0, game.weaponLevel, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
                // Records 10 to 14 store the five tables with their real values; fillZero is false
                // throughout this branch.
                byte[] gridData = encodeArray(game.grid, false);
                rs.setRecord(index++, gridData, 0, gridData.length);
                byte[] tableYData = encodeArray(game.tableY, false);
                rs.setRecord(index++, tableYData, 0, tableYData.length);
                byte[] tableWData = encodeArray(game.tableW, false);
                rs.setRecord(index++, tableWData, 0, tableWData.length);
                byte[] tableXData = encodeArray(game.tableX, false);
                rs.setRecord(index++, tableXData, 0, tableXData.length);
                byte[] tableZData = encodeArray(game.tableZ, false);
                rs.setRecord(index++, tableZData, 0, tableZData.length);
                // A snapshot is written only when hasGameState is false on entry. If it is already
                // true, the GAMESTATE store is not touched and record 15 is written as 1 again.
                if (!game.hasGameState) {
                    // The flag is set when continue is available, mode is neither 3 nor 5, and
                    // screen 9 is not the visible screen; e.g. continue available with mode 3
                    // gives false and no snapshot.
                    game.hasGameState = game.continueAvailable && game.mode != 3 && game.mode != 5
                            && !(game.screen.visible && game.screen.screenId == 9);
                    if (game.hasGameState) {
                        try {
                            int iState = 1;

                            // Must match the name loadProfile opens: GAMESTATE_ plus the profile
                            // name actually used, which may be DEFAULTUSER after the fallback
                            // above.
                            String storeName = new StringBuffer().append("GAMESTATE_").append(userName).toString();
                            RecordStore stateRs = RecordStore.openRecordStore(storeName, true);
                            int numRecords = stateRs.getNumRecords();
                            // A store that does not hold exactly 56 records, including a newly
                            // created empty one, is rebuilt with 56 empty records so every
                            // setRecord below has a target.
                            if (numRecords != 56) {
                                stateRs.closeRecordStore();
                                RecordStore.deleteRecordStore(storeName);
                                stateRs = RecordStore.openRecordStore(storeName, true);
                                for (int i = 1; i <= 56; i++) {
                                    stateRs.addRecord(null, 0, 0);
                                }
                            }
                            // The buffer grows to 1000 bytes for the packed record; the 71 values
                            // fill 284 bytes and an enemy record 136, both inside it.
                            uidBuffer = new byte[1000];
                            int pos = 0;
                            // writeInt returns the offset just past the value it wrote, so pos
                            // advances by 4 per field and ends as the record length passed to
                            // setRecord.
                            pos = game.codec.writeInt(uidBuffer, pos, game.playerX, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.playerY, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.energy, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.playerFacing, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.bossDefeated ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.killCount, 4);
                            // Stored as 1 only for SELECTED_ON, matching loadProfile, which maps 1
                            // back to SELECTED_ON and anything else to SELECTED_OFF.
                            pos = game.codec.writeInt(uidBuffer, pos, game.selection == Game.SELECTED_ON ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.bossDefeatTimer, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state9 ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state10 ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state11 ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state12 ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.coins, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.pendingCoins, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.mode, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.playerHitTimer, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.playerFall, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.playerKnock, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.startX, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.startY, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.shotCooldown, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state22, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state23, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state24, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state25, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state26, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state27 ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state28 ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state29, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state30, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state31, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state32, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state33, 4);
                            // Only column 0 of the four slots rows goes into the snapshot.
                            pos = game.codec.writeInt(uidBuffer, pos, game.slots[0][0], 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.slots[1][0], 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.slots[2][0], 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.slots[3][0], 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state38, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state39, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state40, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state41 ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state42, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state43, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state44, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state45 ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state46, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state47 ? 1 : 0, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state48, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state49, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state50, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state51, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state52, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state53, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state54, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state55, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state56, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state57, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state58, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state59, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state60, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state61, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state62, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state63, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state64, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state65, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state66, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state67, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state68, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state69, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state70, 4);
                            pos = game.codec.writeInt(uidBuffer, pos, game.state71, 4);
                            // Record 1 receives exactly pos bytes, 284, not the whole 1000-byte
                            // buffer.
                            stateRs.setRecord(iState++, uidBuffer, 0, pos);
                            // Records 2 to 15 follow in loadProfile's order: seven tables, then
                            // Enemy's stats, bullets, bullet count, waypoints, waypoint count,
                            // waypoint index and platforms. This leaves iState at 16 for the enemy
                            // loop.
                            byte[] table1Data = encodeArray(game.table1, false);
                            stateRs.setRecord(iState++, table1Data, 0, table1Data.length);
                            byte[] table2Data = encodeArray(game.table2, false);
                            stateRs.setRecord(iState++, table2Data, 0, table2Data.length);
                            byte[] table3Data = encodeArray(game.table3, false);
                            stateRs.setRecord(iState++, table3Data, 0, table3Data.length);
                            byte[] table4Data = encodeArray(game.table4, false);
                            stateRs.setRecord(iState++, table4Data, 0, table4Data.length);
                            byte[] table5Data = encodeArray(game.table5, false);
                            stateRs.setRecord(iState++, table5Data, 0, table5Data.length);
                            byte[] table6Data = encodeArray(game.table6, false);
                            stateRs.setRecord(iState++, table6Data, 0, table6Data.length);
                            byte[] table7Data = encodeArray(game.table7, false);
                            stateRs.setRecord(iState++, table7Data, 0, table7Data.length);
                            byte[] enemyStatsData = encodeArray(Enemy.enemyStats, false);
                            stateRs.setRecord(iState++, enemyStatsData, 0, enemyStatsData.length);
                            byte[] bulletsData = encodeArray(Enemy.bullets, false);
                            stateRs.setRecord(iState++, bulletsData, 0, bulletsData.length);
                            // The single-int records reuse the start of the big buffer; only 4
                            // bytes are stored, so older bytes past offset 4 never reach the
                            // record.
                            game.codec.writeInt(uidBuffer, 0, Enemy.bulletCount, 4);
                            stateRs.setRecord(iState++, uidBuffer, 0, 4);
                            byte[] waypointsData = encodeArray(Enemy.waypoints, false);
                            stateRs.setRecord(iState++, waypointsData, 0, waypointsData.length);
                            game.codec.writeInt(uidBuffer, 0, Enemy.waypointCount, 4);
                            stateRs.setRecord(iState++, uidBuffer, 0, 4);
                            game.codec.writeInt(uidBuffer, 0, Enemy.waypointIndex, 4);
                            stateRs.setRecord(iState++, uidBuffer, 0, 4);
                            byte[] platformData = encodeArray(Enemy.platforms, false);
                            stateRs.setRecord(iState++, platformData, 0, platformData.length);
                            // Record 16 + n belongs to slot n, as loadProfile reads it; a null
                            // slot's record is left as it is.
                            for (int iEnemy = 0; iEnemy < game.enemies.length; iEnemy++) {
                                if (game.enemies[iEnemy] != null) {
                                    // Writing restarts at offset 0 for each enemy; the 34 fields
                                    // leave pos at 136, the length stored for that slot's record.
                                    pos = game.codec.writeInt(uidBuffer, 0, game.enemies[iEnemy].active ? 1 : 0, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].type, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].posX, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].posY, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].health, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].boundLeft, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].boundTop, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].boundRight, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].boundBottom, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].velX, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].velY, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].knockback, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].flying ? 1 : 0, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].fallIndex, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].onGround ? 1 : 0, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].tileRow, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].tileLeft, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].tileRight, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].state, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].cooldown, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].spriteIndex, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].frame, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].facing, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].timer, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].counter, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].subState, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].phase, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].climbIndex, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].isBoss ? 1 : 0, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].explodesOnDeath ? 1 : 0, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].stationary ? 1 : 0, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].tileCol, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].tileColOther, 4);
                                    pos = game.codec.writeInt(uidBuffer, pos, game.enemies[iEnemy].stuckCounter, 4);
                                    // iState stays at 16 throughout the loop. Slots above 40 would
                                    // address ids past 56, which setRecord rejects, and the
                                    // exception reaches the inner catch and clears hasGameState.
                                    stateRs.setRecord(iState + iEnemy, uidBuffer, 0, pos);
                                }
                            }
                            stateRs.closeRecordStore();
                        } catch (Exception exception) {
                            // A failed snapshot clears the flag, so record 15 is written as 0
                            // below and loadProfile will not read the partly written store.
                            game.hasGameState = false;
                        }
                    }
                }
                // Record 15 is written after the snapshot attempt, so it reflects whether that
                // attempt succeeded.
                game.codec.writeInt(uidBuffer, 0, game.hasGameState ? 1 : 0, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
                game.codec.writeInt(uidBuffer, 0, game.progressA, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
                game.codec.writeInt(uidBuffer, 0, game.progressB, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
            } else {
                // Reset path: records 3 to 9 become zero, which loadProfile reads as level, lives,
                // gold, score, stage and weapon level all 0 and continue off.
                for (int iField = 0; iField < 7; iField++) {
                    game.codec.writeInt(uidBuffer, 0, 0, 4);
                    rs.setRecord(index++, uidBuffer, 0, 4);
                }
                // Of the five tables, only grid and tableW keep their current values. tableY,
                // tableX and tableZ are written as zeros of the same size, so record lengths stay
                // what decodeArray expects.
                byte[] gridData = encodeArray(game.grid, false);
                rs.setRecord(index++, gridData, 0, gridData.length);
                byte[] tableYData = encodeArray(game.tableY, true);
                rs.setRecord(index++, tableYData, 0, tableYData.length);
                byte[] tableWData = encodeArray(game.tableW, false);
                rs.setRecord(index++, tableWData, 0, tableWData.length);
                byte[] tableXData = encodeArray(game.tableX, true);
                rs.setRecord(index++, tableXData, 0, tableXData.length);
                byte[] tableZData = encodeArray(game.tableZ, true);
                rs.setRecord(index++, tableZData, 0, tableZData.length);
                // Records 15 to 17 are zero: no snapshot, and both progress counters cleared.
                game.codec.writeInt(uidBuffer, 0, 0, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);

                game.codec.writeInt(uidBuffer, 0, 0, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);

                game.codec.writeInt(uidBuffer, 0, 0, 4);
                rs.setRecord(index++, uidBuffer, 0, 4);
            }
            // Reached only when every write above succeeded; any exception is swallowed by the
            // catch below, so the caller gets no signal of a failed save.
            rs.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    // Flattens an int array of one to three dimensions into 4-byte values
    public byte[] encodeArray(Object dataObj, boolean fillZero) {
        // Returns null when dataObj is none of int[], int[][] or int[][][]. Sizes come from the
        // first row at each level, so arrays must be rectangular and, for two or three dimensions,
        // non-empty before the last level, or indexing [0] throws. With fillZero set, the buffer
        // keeps the same size but every value is 0.
        byte[] dataBuffer = null;
        if (dataObj instanceof int[][][]) {
            int[][][] data3D = (int[][][]) dataObj;
            dataBuffer = new byte[data3D.length * data3D[0].length * data3D[0][0].length * 4];
            for (int i = 0; i < data3D.length; i++) {
                for (int j = 0; j < data3D[i].length; j++) {
                    for (int k = 0; k < data3D[i][j].length; k++) {
                        // Row-major offset. E.g. for int[2][3][4] the buffer is 2*3*4*4 = 96
                        // bytes, and element [1][2][3] lands at 1*3*4*4 + (2*4+3)*4 = 48 + 44 =
                        // 92, the last four bytes.
                        int pos = i * data3D[0].length * data3D[0][0].length * 4 + (j * data3D[0][0].length + k) * 4;
                        game.codec.writeInt(dataBuffer, pos, fillZero ? 0 : data3D[i][j][k], 4);
                    }
                }
            }
        } else if (dataObj instanceof int[][]) {
            int[][] data2D = (int[][]) dataObj;
            dataBuffer = new byte[data2D.length * data2D[0].length * 4];
            for (int i = 0; i < data2D.length; i++) {
                for (int j = 0; j < data2D[i].length; j++) {
                    // For int[3][5] the buffer is 60 bytes, and element [2][4] starts at 2*5*4 +
                    // 4*4 = 56, again the last four bytes.
                    int pos = i * data2D[0].length * 4 + j * 4;
                    game.codec.writeInt(dataBuffer, pos, fillZero ? 0 : data2D[i][j], 4);
                }
            }
        } else if (dataObj instanceof int[]) {
            int[] data1D = (int[]) dataObj;
            dataBuffer = new byte[data1D.length * 4];
            for (int i = 0; i < data1D.length; i++) {
                // An empty int[] yields a zero-length buffer.
                game.codec.writeInt(dataBuffer, i * 4, fillZero ? 0 : data1D[i], 4);
            }
        }
        return dataBuffer;
    }

    /**
     * Fills an existing array in place from a buffer laid out as encodeArray writes it. Sizes are
     * taken from the target, not the buffer, so the target must have the dimensions it had when
     * saved and the buffer must be at least that long; any other object type is left untouched.
     */
    public void decodeArray(Object dataObj, byte[] dataBuffer) {
        if (dataObj instanceof int[][][]) {
            int[][][] data3D = (int[][][]) dataObj;
            for (int i = 0; i < data3D.length; i++) {
                for (int j = 0; j < data3D[i].length; j++) {
                    for (int k = 0; k < data3D[i][j].length; k++) {
                        // Uses the same offset formula as encodeArray, so a buffer encoded from an
                        // array of these dimensions decodes back value for value.
                        int pos = i * data3D[0].length * data3D[0][0].length * 4 + (j * data3D[0][0].length + k) * 4;
                        data3D[i][j][k] = game.codec.readInt(dataBuffer, pos, 4);
                    }
                }
            }
        } else if (dataObj instanceof int[][]) {
            int[][] data2D = (int[][]) dataObj;
            for (int i = 0; i < data2D.length; i++) {
                for (int j = 0; j < data2D[i].length; j++) {
                    int pos = i * data2D[0].length * 4 + j * 4;
                    data2D[i][j] = game.codec.readInt(dataBuffer, pos, 4);
                }
            }
        } else if (dataObj instanceof int[]) {
            int[] data1D = (int[]) dataObj;
            for (int i = 0; i < data1D.length; i++) {
                data1D[i] = game.codec.readInt(dataBuffer, i * 4, 4);
            }
        }
    }
}

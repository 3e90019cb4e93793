package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game itself: GameLoop's states with the parts that fill them. State 4 builds the level of
 * the board's choice, state 3 plays it, and the menu pages, the ending and the text entry are
 * drawn here.
 */
public class Game extends GameLoop {
    private static Game instance;

    /** A fall: one step a tick, then 8 pixels a tick once the table ends. */
    public static int[] fallSteps = {1, 2, 3, 4, 5, 6, 7};

    public Graphics graphics;
    public Sprite[] enemySprites = new Sprite[12];
    public Sprite[] miscSprites = new Sprite[50];

    // The player: top left of a 27 x 32 body, its hit box, energy and recovery after a hit.
    public int playerX;
    public int playerY;
    public int playerLeft;
    public int playerTop;
    public int playerRight;
    public int playerBottom;
    /** 11: enemies do not hurt by contact; 12: bullets pass. */
    public int playerState;
    public int playerHitTimer;
    public int playerFacing;
    public int playerKnock;
    public int playerFall;
    public int energy;
    public int startX;
    public int startY;
    public int shotCooldown;
    /** Player shots: [0] active, [1] x, [2] y, [3] x speed, [4] distance flown. */
    public int[][] shots = new int[6][5];
    /** Effects: [0] ticks left, [1] misc sprite, [2] x, [3] y, [4] x speed, [5] frame, [6] facing. */
    public int[][] particles = new int[30][7];

    /** [row][column]: [0] back, [1] front, [2] the tile that counts (see Enemy). */
    public int[][][] tileMap = new int[20][150][3];
    public int cameraX;
    public int cameraY;
    public int cameraRight;
    public int cameraBottom;
    public int viewRange;

    public int score;
    public int gold;
    public int lives = 3;
    public int coins;
    public int pendingCoins;
    public StringBuffer coinBuffer = new StringBuffer();
    public int killCount;
    public boolean bossDefeated;
    public int bossDefeatTimer;
    public int weaponLevel;
    public boolean continueAvailable;
    /** 5 while a defeated boss ends the level: no snapshot is taken then. */
    public int mode;
    public Screen screen = new Screen();

    // What the profile keeps (SaveManager).
    public int speed;
    public int[] stageTable = {0, 1, 2, 3};
    public int[][] grid = new int[4][5];
    public int[] tableY = new int[4];
    public int[] tableW = new int[4];
    public int[] tableX = new int[4];
    public int[] tableZ = new int[4];
    public int sessionReady;
    public boolean hasGameState;
    public int progressA;
    public int progressB;
    public boolean wasResumed;
    public boolean storageEnabled = true;
    public ByteCodec crypto = ByteCodec.getInstance();

    // The rest of the snapshot's block of play fields (SaveManager); play keeps nothing in them.
    public int state22, state23, state24, state25, state26, state29;
    public int state30, state31, state32, state33, state38, state39, state40, state42, state43, state44;
    public int state46, state48, state49, state50, state51, state52, state53, state54, state55, state56;
    public int state57, state58, state59, state60, state61, state62, state63, state64, state65, state66;
    public int state67, state68, state69, state70, state71;
    public boolean state9, state10, state11, state12, state27, state28, state41, state45, state47;
    public static final int SELECTED_OFF = 0;
    public static final int SELECTED_ON = 1;
    public int selection = SELECTED_OFF;
    public int[][] slots = new int[4][1];
    public int[] table1 = new int[4];
    public int[] table2 = new int[4];
    public int[] table3 = new int[4];
    public int[] table4 = new int[4];
    public int[] table5 = new int[4];
    public int[] table6 = new int[4];
    public int[] table7 = new int[4];

    private Game() {
        // The board exists as soon as the game does, before initManagers runs.
        this.board = new Board();
    }

    public static Game getInstance() {
        if (instance == null) {
            instance = new Game();
        }
        return instance;
    }

    /**
     * After the layout is made, and before the profile is loaded: every enemy slot gets its Enemy,
     * so that a snapshot can fill them, and Enemy's ranges are set from the screen.
     */
    public void loadResourcePaths() {
        super.loadResourcePaths();
        for (int i = 0; i < this.enemies.length; i++) {
            // Only empty slots are filled, so a second call keeps the enemies already there.
            if (this.enemies[i] == null) {
                this.enemies[i] = new Enemy();
            }
        }
    }

    /** Carries out a menu item, named by its text index. */
    public void choose(int item) {
        switch (item) {
            case 1:
                resume();
                break;
            case 2:
            case 10:
                // The stage follows from the level, five levels to a stage.
                this.level = this.board.level;
                this.stage = this.level / 5;
                changeState(4);
                break;
            case 3:
                changeState(6);
                break;
            case 4:
                // The panel: gold, the level reached, and a card when there is a weapon.
                setPanelData(22, this.gold, this.board.level + 1, this.flags[8] == 1);
                break;
            case 5:
                onExit();
                break;
            case 8:
            case 13:
                this.menu.setPage(2);
                changeState(2);
                break;
            case 9:
                toMenu();
                break;
        }
    }

    /** Back to the main menu, the progress saved; a level left in play is offered to continue. */
    public void toMenu() {
        // The profile is saved before the menu shows.
        this.saves.saveProfile(this.session.userName, false);
        this.flags[0] = this.continueAvailable ? 1 : 0;
        this.menu.setPage(2);
        changeState(2);
    }

    /** State 4: builds the level from the tile data and starts play. */
    protected void startLevel() {
        // There are four layouts: level 13 is stage 2 and layout 2. The % 4 keeps the line index
        // inside the tile data past level 19.
        buildLevel(this.level / 5 % 4);
        this.energy = 1000;
        this.coins = 0;
        refreshHud();
        this.continueAvailable = true;
        this.hasGameState = false;
        changeState(3);
    }

    /**
     * Continue: the level left in play. After a restart the snapshot has put back the player, the
     * enemies, their bullets and the waypoints; the map is built again from the tile data.
     */
    public void resume() {
        if (this.wasResumed) {
            this.level = this.board.level;
            this.stage = this.level / 5;
            // Only the map is rebuilt, because buildLevel would spawn the enemies and waypoints
            // again over those the snapshot put back.
            buildMap(this.level / 5 % 4);
            for (int i = 0; i < this.enemies.length; i++) {
                this.enemies[i].reset(true);
            }
            this.wasResumed = false;
        }
        // The next time the level is left, a new snapshot is taken.
        this.hasGameState = false;
        refreshHud();
        changeState(3);
    }

    /**
     * The tile data holds one layout of 20 lines of 150 characters for each stage: '#' solid,
     * '=' floor, '<' and '>' push left and right, '@' the player, '*' a waypoint, and 'a' to 'v'
     * an enemy of type 0 to 21 standing on the tile below. Builds the tiles and the player's
     * start, and returns the lines.
     */
    public String[] buildMap(int layout) {
        String[] lines = ByteCodec.split(this.codec.decodeString(this.tileData), '\n');
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 150; col++) {
                char c = lines[layout * 20 + row].charAt(col);
                int[] tile = this.tileMap[row][col];
                // Only column 2 is set from the data.
                tile[0] = 0;
                tile[1] = 0;
                tile[2] = c == '#' ? 240 : c == '=' ? 230 : c == '<' ? 233 : c == '>' ? 234 : 0;
                if (c == '@') {
                    this.startX = col * 16;
                    // The feet stand on the bottom of the '@' tile and the 32-pixel body rises a
                    // tile above it: row 10 gives y 144.
                    this.startY = row * 16 + 16 - 32;
                }
            }
        }
        return lines;
    }

    /**
     * Builds a level: its map, its waypoints, then an enemy in every slot it names, the rest left
     * inactive.
     */
    public void buildLevel(int layout) {
        String[] lines = buildMap(layout);
        Enemy.waypointCount = 0;
        Enemy.waypointIndex = 0;
        // The waypoints first: a flying boss steers toward the first one as it spawns.
        for (int i = layout * 20 * 150; i < (layout + 1) * 20 * 150; i++) {
            if (lines[i / 150].charAt(i % 150) == '*') {
                // Waypoints are stored as column and row pairs, two entries each.
                Enemy.waypoints[Enemy.waypointCount++] = i % 150;
                Enemy.waypoints[Enemy.waypointCount++] = i / 150 % 20;
            }
        }
        int slot = 0;
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 150; col++) {
                char c = lines[layout * 20 + row].charAt(col);
                if (c >= 'a' && c <= 'v') {
                    // Enemies spawn in reading order. The layout may name no more enemies than
                    // there are slots, and every slot needs the Enemy that loadResourcePaths gives
                    // it.
                    this.enemies[slot++].spawn(c - 'a', col, row);
                }
            }
        }
        while (slot < this.enemies.length) {
            if (this.enemies[slot] != null) {
                this.enemies[slot].active = false;
            }
            slot++;
        }
        // This keeps any bullet or shot from carrying into the new level.
        for (int i = 0; i < Enemy.bullets.length; i++) {
            Enemy.bullets[i][0] = 0;
        }
        for (int i = 0; i < this.shots.length; i++) {
            this.shots[i][0] = 0;
        }
        this.bossDefeated = false;
        this.bossDefeatTimer = 0;
        this.mode = 0;
        // The player is placed last, since buildMap has just set the start.
        placePlayer();
    }

    private void placePlayer() {
        this.playerX = this.startX;
        this.playerY = this.startY;
        this.playerKnock = 0;
        this.playerFall = 0;
        this.playerHitTimer = 0;
        this.playerState = 0;
        updatePlayerBox();
    }

    private void updatePlayerBox() {
        this.playerLeft = this.playerX;
        this.playerTop = this.playerY;
        this.playerRight = this.playerX + 27;
        this.playerBottom = this.playerY + 32;
        this.viewRange = this.screenWidth;
        // The camera centres on the body, 13 and 16 pixels in, and keeps the view inside the
        // level; a level smaller than the screen gives 0. With a width of 176 and playerX 100,
        // cameraX is 25.
        this.cameraX = Math.max(0, Math.min(levelWidth - this.screenWidth, this.playerX + 13 - this.screenWidth / 2));
        this.cameraY = Math.max(0, Math.min(levelHeight - this.screenHeight, this.playerY + 16 - this.screenHeight / 2));
        this.cameraRight = this.cameraX + this.screenWidth;
        this.cameraBottom = this.cameraY + this.screenHeight;
    }

    /** The tile value at a pixel, 0 outside the map. */
    public int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= levelWidth || y >= levelHeight) {
            return 0;
        }
        return this.tileMap[y / 16][x / 16][2];
    }

    /** State 3, each tick: the player, the shots, the enemies and their bullets, the effects. */
    protected void updatePlay(boolean soundAllowed) {
        this.redraw = true;
        int pressed = this.codec.newKeys();
        // While the screen shows, play stands still and any new key closes it.
        if (this.screen.visible) {
            if (pressed != 0) {
                this.screen.visible = false;
                toMenu();
            }
            return;
        }
        if ((pressed & KeyState.SOFT_RIGHT) != 0) {
            // Leaving a level in play keeps it for Continue: continueAvailable still holds.
            toMenu();
            return;
        }
        movePlayer(this.codec.input);
        if (this.playerHitTimer > 0) {
            this.playerHitTimer--;
        }
        // Firing happens only in mode 0, so there are no shots once the boss has fallen.
        if ((this.codec.input & KeyState.FIRE) != 0 && this.shotCooldown == 0 && this.mode == 0) {
            fire();
        }
        // Counting down after the shot makes weapon[5] the exact spacing: a value of 3 fires on
        // ticks 0, 3 and 6.
        if (this.shotCooldown > 0) {
            this.shotCooldown--;
        }
        moveShots();
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i] != null) {
                this.enemies[i].update();
            }
        }
        // Bullets are updated once a tick, through slot 0, which loadResourcePaths always fills.
        if (this.enemies[0] != null) {
            this.enemies[0].updateBullets();
        }
        for (int i = 0; i < this.particles.length; i++) {
            int[] p = this.particles[i];
            if (p[0] > 0) {
                p[0]--;
                p[2] += p[4];
                p[5] = this.miscSprites[p[1]].nextFrame(p[5], 1);
            }
        }
        if (this.bossDefeated) {
            // Mode 5 stops walking and firing; knocks and falls still move the player.
            this.mode = 5;
            // About two seconds after the boss falls, the level ends.
            if (++this.bossDefeatTimer > 40) {
                this.continueAvailable = false;
                // continueAvailable is cleared before the save, so a finished level is not offered
                // to continue.
                changeState(5);
                this.saves.saveProfile(this.session.userName, false);
            }
        }
    }

    /** Walks with the keys, is pushed and stopped by tiles, and falls until it stands. */
    private void movePlayer(int keys) {
        int prevX = this.playerX;
        // Keys move the player only in mode 0; knock, push and fall still apply.
        if (this.mode == 0 && (keys & KeyState.LEFT) != 0) {
            this.playerX -= 3;
            this.playerFacing = 1;
        } else if (this.mode == 0 && (keys & KeyState.RIGHT) != 0) {
            this.playerX += 3;
            this.playerFacing = 0;
        }
        if (this.playerKnock != 0) {
            this.playerX += this.playerKnock;
            // The knock shrinks by 1 a tick: 6 moves 6, 5, 4, 3, 2 and 1, 21 pixels in all.
            this.playerKnock += this.playerKnock > 0 ? -1 : 1;
        }
        // under is the pixel row just below the body, and the feet are tested at 4 and 22 pixels
        // in.
        int under = this.playerY + 32;
        int footLeft = tileAt(this.playerX + 4, under);
        int footRight = tileAt(this.playerX + 22, under);
        // Push left wins when both kinds are under the feet.
        if (footLeft == 233 || footRight == 233) {
            this.playerX--;
        } else if (footLeft == 234 || footRight == 234) {
            this.playerX++;
        }
        // The leading column is the left one when moving left, otherwise 26, the last of the 27.
        // Only values above 231 block, so floors are walked through and stood on. The whole move
        // is undone, knock and push included.
        int edge = this.playerX < prevX ? this.playerX : this.playerX + 26;
        if (this.playerX < 0 || this.playerX + 27 > levelWidth || tileAt(edge, this.playerY) > 231
                || tileAt(edge, this.playerY + 16) > 231 || tileAt(edge, this.playerY + 31) > 231) {
            this.playerX = prevX;
        }
        // Standing needs the feet exactly on a tile's top.
        boolean standing = under % 16 == 0 && (tileAt(this.playerX + 4, under) >= 230 || tileAt(this.playerX + 22, under) >= 230);
        if (!standing) {
            this.playerY += this.playerFall < fallSteps.length ? fallSteps[this.playerFall++] : 8;
            int feet = this.playerY + 31;
            if (tileAt(this.playerX + 4, feet) >= 230 || tileAt(this.playerX + 22, feet) >= 230) {
                // This snaps the player onto the top of the tile the feet reached: feet at 170 put
                // y at 128 and under at 160.
                this.playerY = feet / 16 * 16 - 32;
                this.playerFall = 0;
            }
            if (this.playerY >= levelHeight) {
                // Energy goes to 0 first, so the fall costs a life whatever the damage.
                this.energy = 0;
                hurtPlayer(false, this.playerX, 0);
                // The return skips coins and the box update; hurtPlayer has already placed the
                // player or gone to the menu.
                return;
            }
        }
        // Four points are tested, at 4 and 20 across and 8 and 24 down. A coin's tile is cleared,
        // so it counts once.
        for (int y = this.playerY + 8; y < this.playerY + 32; y += 16) {
            for (int x = this.playerX + 4; x < this.playerX + 27; x += 16) {
                int value = tileAt(x, y);
                if (value >= 204 && value <= 209) {
                    this.tileMap[y / 16][x / 16][2] = 0;
                    this.pendingCoins++;
                    this.coins += 100;
                    refreshHud();
                }
            }
        }
        updatePlayerBox();
    }

    /**
     * Shoots the weapon of weaponLevel: weaponStats columns 1 speed, 3 and 4 width and height, 5
     * ticks between shots, 6 damage, 7 range in pixels.
     */
    private void fire() {
        int[] weapon = weaponStats[this.weaponLevel];
        for (int i = 0; i < this.shots.length; i++) {
            if (this.shots[i][0] == 0) {
                this.shots[i][0] = 1;
                // Facing right, the shot starts at the body's right edge; facing left, it ends at
                // the left edge.
                this.shots[i][1] = this.playerFacing == 0 ? this.playerX + 27 : this.playerX - weapon[3];
                this.shots[i][2] = this.playerY + 12;
                this.shots[i][3] = this.playerFacing == 0 ? weapon[1] : -weapon[1];
                this.shots[i][4] = 0;
                this.shotCooldown = weapon[5];
                // Only one shot is fired per call, and the cooldown is set only when a slot was
                // free.
                return;
            }
        }
    }

    /** A weapon of short range hits close (hit mode 1): its damage comes from computeDamage. */
    private void moveShots() {
        int[] weapon = weaponStats[this.weaponLevel];
        int hitMode = weapon[7] < 20 ? 1 : 0;
        for (int i = 0; i < this.shots.length; i++) {
            int[] shot = this.shots[i];
            if (shot[0] == 0) {
                continue;
            }
            shot[1] += shot[3];
            shot[4] += Math.abs(shot[3]);
            // A shot lives while it has flown no more than its range plus one step: speed 6 and
            // range 30 move it to 36, and it ends at 42. It also ends at a tile above 231, tested
            // at its centre.
            if (shot[4] > weapon[7] + Math.abs(shot[3]) || tileAt(shot[1] + weapon[3] / 2, shot[2] + weapon[4] / 2) > 231) {
                shot[0] = 0;
                continue;
            }
            // One shot hits at most one enemy.
            for (int e = 0; e < this.enemies.length && shot[0] != 0; e++) {
                if (this.enemies[e] != null && this.enemies[e].checkHit(shot[1], shot[1] + weapon[3], shot[2], shot[2] + weapon[4], this.weaponLevel, hitMode, shot[3], false)) {
                    shot[0] = 0;
                }
            }
        }
    }

    /**
     * State 6, the text entry: the arrows move over the grid of upperChars, six to a row, and
     * fire types the character into text 117; '\\' erases the last one and '[' finishes.
     */
    protected void updateTextEntry() {
        int pressed = this.codec.newKeys();
        if ((pressed & KeyState.LEFT) != 0) {
            // Adding 5 steps left under modulo 6 without going negative; rowCount must be above 0.
            this.cursorX = (this.cursorX + 5) % 6;
        } else if ((pressed & KeyState.RIGHT) != 0) {
            this.cursorX = (this.cursorX + 1) % 6;
        } else if ((pressed & KeyState.UP) != 0) {
            this.cursorY = (this.cursorY + this.rowCount - 1) % this.rowCount;
        } else if ((pressed & KeyState.DOWN) != 0) {
            this.cursorY = (this.cursorY + 1) % this.rowCount;
        } else if ((pressed & KeyState.FIRE) != 0) {
            // The cell must hold a character, so a short last row of upperChars throws here.
            char c = upperChars.charAt(this.cursorY * 6 + this.cursorX);
            StringBuffer typed = this.texts[117];
            if (c == '\\') {
                typed.setLength(Math.max(0, typed.length() - 1));
            } else if (c == '[') {
                // The name is the session's, and the portal is asked to sign it in: state 7 waits
                // for the answer, then the menu.
                this.session.userName = typed.toString();
                this.session.resetState = 1;
                this.stateAfterWait = 2;
                this.menu.setPage(2);
                changeState(7);
            } else if (typed.length() < 12) {
                typed.append(c);
            }
        }
        this.redraw = true;
    }

    /** After the wait for the portal: the profile is saved under the name the session has. */
    public void onWaitDone() {
        this.saves.saveProfile(this.session.userName, false);
    }

    /**
     * Exit from the menu: the renderer shows the leaving screen, where the left soft key asks for
     * the product page (exit code 1) and the right one just quits.
     */
    protected void onExit() {
        this.statusText = this.texts[29].toString();
        this.renderer.mode = 1;
    }

    /** Takes damage from the energy; recover starts the time in which contact does not hurt. */
    public void hurtPlayer(boolean recover, int x, int damage) {
        this.energy -= damage;
        if (recover) {
            this.playerHitTimer = 20;
        }
        if (this.energy <= 0) {
            this.lives--;
            // Lives run 3, 2, 1, 0, so the fourth loss ends the game.
            if (this.lives < 0) {
                // Game over: nothing to continue, the menu again with new lives.
                this.lives = 3;
                this.continueAvailable = false;
                this.mode = 0;
                toMenu();
                return;
            }
            this.energy = 1000;
            placePlayer();
            // This comes after placePlayer, which clears the timer: a lost life gives 40 ticks
            // against a hit's 20.
            this.playerHitTimer = 40;
        }
    }

    /** Pushes the player the way the hit went. */
    public void knockPlayer(int y, int vx) {
        // Only the sign of vx counts, and 0 knocks left.
        this.playerKnock = vx > 0 ? 6 : -6;
    }

    /**
     * A close hit: the weapon's damage, less the nearer its centre is to the edge of the hit's
     * width from the target's centre.
     */
    public int computeDamage(int cx, int cy, int hitX, int hitY, int weaponType, int width) {
        int damage = weaponStats[weaponType][6];
        int distance = Math.abs(cx - hitX) + Math.abs(cy - hitY);
        int reach = 2 * width + 16;
        // damage * 3 / 4 is taken before the scaling. Damage 40 with width 8 gives reach 32, and a
        // distance of 16 gives 40 - 30 * 16 / 32 = 25. At reach or beyond, the hit does a quarter.
        return distance >= reach ? damage / 4 : damage - damage * 3 / 4 * distance / reach;
    }

    public void addScore(int x, int y, int points) {
        this.score += points;
        refreshHud();
    }

    public void refreshHud() {
        // The score is padded to six digits; coins are unpadded.
        this.codec.show(this.scoreBuffer, this.score, 0, 6);
        this.codec.show(this.coinBuffer, this.coins, 0, 0);
        this.redraw = true;
    }

    /**
     * An effect that plays its misc sprite once: index above 100 means miscSprites at index minus
     * 100. kind, layer and flag chose how the art was drawn; the placeholders all look alike.
     */
    public void spawnParticle(int kind, int x, int y, int layer, int sprite, int vx, int facing, boolean flag) {
        // Both 140 and 40 name misc sprite 40.
        sprite = sprite > 100 ? sprite - 100 : sprite;
        for (int i = 0; i < this.particles.length; i++) {
            int[] p = this.particles[i];
            if (p[0] == 0) {
                // The effect lasts as many ticks as the sprite has frames, so it plays once. A
                // full pool drops the effect.
                p[0] = this.miscSprites[sprite].frames;
                p[1] = sprite;
                p[2] = x;
                p[3] = y;
                p[4] = vx;
                p[5] = 0;
                p[6] = facing;
                return;
            }
        }
    }

    /** Misc sprite 40 is the explosion, centred on x, y. */
    public void spawnExplosion(int kind, int x, int y, boolean big) {
        spawnParticle(2, x - (this.miscSprites[40].width >> 1), y - (this.miscSprites[40].height >> 1), 0, 40, 0, 0, big);
    }

    /** Impact kinds 0 to 4 are misc sprites 41 to 45, centred on x, y. */
    public void spawnImpact(int kind, int x, int y, int dir) {
        Sprite sprite = this.miscSprites[41 + kind];
        // A dir below 0 faces left, 1 as in playerFacing.
        spawnParticle(2, x - (sprite.width >> 1), y - (sprite.height >> 1), 0, 41 + kind, 0, dir < 0 ? 1 : 0, false);
    }

    /** A bar 20 pixels wide centred on x, above y. */
    public void drawHealthBar(int x, int y, int health, int max) {
        int left = x - 10 - this.cameraX;
        int top = y - 5 - this.cameraY;
        this.graphics.setColor(0x400000);
        this.graphics.fillRect(left, top, 20, 3);
        this.graphics.setColor(0xFF2020);
        // Health below 0 draws no bar, and max must not be 0. Health 15 of 60 draws 5 pixels.
        this.graphics.fillRect(left, top, 20 * Math.max(0, health) / max, 3);
    }

    public boolean openScreen(int screen, int valueA, int valueB) {
        this.screen.screenId = screen;
        this.screen.visible = true;
        this.redraw = true;
        return true;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (this.state) {
            case 10:
                if (this.image != null) {
                    g.drawImage(this.image.image, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 3:
                if (this.screen.visible) {
                    g.setColor(0xFFFFFF);
                    drawText(g, this.texts[16], 4, this.screenHeight / 3);
                } else {
                    paintLevel(g);
                }
                break;
            case 7:
                g.setColor(0xFFFFFF);
                drawText(g, this.texts[17], 4, this.screenHeight / 3);
                break;
            case 2:
            case 5:
            case 6:
                paintPage(g);
                break;
        }
    }

    private void paintLevel(Graphics g) {
        // Only the tiles in view are drawn, never past the 20 by 150 map.
        for (int row = this.cameraY / 16; row <= (this.cameraBottom - 1) / 16 && row < 20; row++) {
            for (int col = this.cameraX / 16; col <= (this.cameraRight - 1) / 16 && col < 150; col++) {
                int value = this.tileMap[row][col][2];
                int x = col * 16 - this.cameraX;
                int y = row * 16 - this.cameraY;
                if (value >= 230) {
                    g.setColor(value > 231 ? 0x707070 : 0x505050);
                    // Floors are a 4-pixel strip; blocking tiles are a full square.
                    g.fillRect(x, y, 16, value > 231 ? 16 : 4);
                    if (value == 233 || value == 234) {
                        g.setColor(0xFFFF00);
                        g.drawString(value == 233 ? "<" : ">", x + 4, y, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (value >= 204 && value <= 209) {
                    g.setColor(0xFFD700);
                    g.fillArc(x + 4, y + 4, 8, 8, 0, 360);
                }
            }
        }
        g.setColor(0xFF8080);
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i] != null) {
                this.enemies[i].drawWithEffect();
            }
        }
        if (this.enemies[0] != null) {
            this.enemies[0].drawBullets();
        }
        // The player blinks during recovery, shown two ticks of every four.
        if (this.playerHitTimer % 4 < 2) {
            g.setColor(0x40FF40);
            g.fillRect(this.playerX - this.cameraX, this.playerY - this.cameraY, 27, 32);
        }
        int[] weapon = weaponStats[this.weaponLevel];
        g.setColor(0xFFFFFF);
        for (int i = 0; i < this.shots.length; i++) {
            if (this.shots[i][0] != 0) {
                g.fillRect(this.shots[i][1] - this.cameraX, this.shots[i][2] - this.cameraY, weapon[3], weapon[4]);
            }
        }
        g.setColor(0xFFA040);
        for (int i = 0; i < this.particles.length; i++) {
            int[] p = this.particles[i];
            if (p[0] > 0) {
                this.miscSprites[p[1]].draw(g, p[2] - this.cameraX, p[3] - this.cameraY, p[5], p[6], -1);
            }
        }
        // The HUD: score, coins, energy and lives.
        g.setColor(0xFFFFFF);
        g.drawString(this.scoreBuffer.toString(), 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append('$').append(this.coinBuffer).toString(), this.screenWidth - 2, 0, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0x00C000);
        // Full energy fills half the screen: on a 176-pixel screen, 1000 is 88 pixels and 500 is
        // 44.
        g.fillRect(2, 14, Math.max(0, this.energy) * (this.screenWidth / 2) / 1000, 3);
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer().append('x').append(this.lives).toString(), this.screenWidth - 2, 12, Graphics.TOP | Graphics.RIGHT);
    }

    /** The menu page: its title, its items with the selection, and the version. */
    private void paintPage(Graphics g) {
        g.setColor(0xFFFFFF);
        int y = 4;
        switch (this.menu.page) {
            case 2:
                y = drawText(g, this.texts[0], 4, y);
                break;
            case 16:
                y = drawText(g, this.texts[11], 4, y);
                // Levels 4, 9, 14 and 19, the last of each stage, show text 19 instead of coins.
                if ((this.level + 1) % 5 == 0) {
                    y = drawText(g, this.texts[19], 4, y);
                } else {
                    y = drawText(g, new StringBuffer().append(this.texts[26]).append(this.coins), 4, y);
                }
                y = drawText(g, new StringBuffer().append(this.texts[27]).append(this.gold), 4, y);
                break;
            case 25:
                y = drawText(g, this.texts[7], 4, y);
                break;
            case 22:
                drawText(g, this.texts[14], 4, y);
                drawText(g, this.texts[117], this.boardX, this.statusY);
                for (int i = 0; i < upperChars.length(); i++) {
                    g.drawChar(upperChars.charAt(i), this.boardX + i % 6 * this.cellW + 2, this.boardY + i / 6 * this.cellH, Graphics.TOP | Graphics.LEFT);
                }
                this.cursorSprites[0].draw(g, this.boardX + this.cursorX * this.cellW, this.boardY + this.cursorY * this.cellH, 0, 0, -1);
                break;
            case 23:
                // The panel as setPanelData writes it: its type names the title text.
                y = drawText(g, this.texts[this.actorTable[23][0]], 4, y);
                y = drawText(g, new StringBuffer().append(this.texts[27]).append(this.actorTable[23][6]), 4, y);
                y = drawText(g, new StringBuffer().append(this.texts[12]).append(this.actorTable[23][7]), 4, y);
                // A card of -1 means no card.
                int card = this.actorTable[23][9];
                if (card >= 0) {
                    y = drawText(g, new StringBuffer().append(this.texts[30]).append(this.cardTable[card][1]).append(' ').append(this.cardTable[card][2]), 4, y);
                }
                break;
        }
        y += 6;
        int[] items = this.menu.items();
        for (int i = 0; i < items.length; i++) {
            // Hidden items keep their index, so selection counts items, not rows drawn.
            if (this.menu.shown(items[i])) {
                if (i == this.menu.selection) {
                    g.setColor(0x2040A0);
                    g.fillRect(0, y, this.screenWidth, g.getFont().getHeight());
                }
                g.setColor(0xFFFFFF);
                y = drawText(g, this.texts[items[i]], 12, y);
            }
        }
        g.drawString(this.texts[6].toString(), 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Draws text line by line and returns the y below it. */
    private int drawText(Graphics g, StringBuffer text, int x, int y) {
        String[] lines = ByteCodec.split(text.toString(), '\n');
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight();
        }
        return y;
    }
}

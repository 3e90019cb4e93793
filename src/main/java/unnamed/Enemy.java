/*
 * Runs one enemy per instance. Static arrays also hold the enemy bullets, the boss waypoint path
 * and the five-segment boss body, so every instance shares them. Each tick, update() runs the
 * branch for the current state, but only while the enemy is grounded or flying. setState() then
 * applies any transition, and moveAndCollide() handles gravity, tile collision and the hit box.
 * fireBullet() fills a free bullet slot, and updateBullets() moves that bullet and tests it
 * against walls and the player. checkHit() and takeDamage() lead to die(), which may write pickup
 * tiles and score. spawn(), state 18 and updateMovement() write back into the static tables, so
 * those changes hold for every enemy of that type.
 */
package unnamed;

public class Enemy {

  /**
   * Gates update, checkHit and drawWithEffect; spawn sets it and reset and die clear it.
   */
  public boolean active;
  /**
   * Row index into enemyStats and fireStats; many branches below also test specific values of it
   * directly.
   */
  public int type;

  public int posX;
  public int posY;
  /**
   * Starts at enemyStats column 1; takeDamage subtracts from it and calls die once it reaches zero
   * or below.
   */
  public int health;

  /**
   * Hit box in world pixels: posX plus enemyStats columns 7 and 8, posY plus column 9, down to the
   * sprite bottom. spawn and the end of moveAndCollide recompute it. checkHit for type 16
   * overwrites it with each segment's box in turn.
   */
  public int boundLeft;
  public int boundTop;
  public int boundRight;
  public int boundBottom;

  /**
   * The sign of velX is the walk direction and reverse() flips it; steerTowardTarget sets both
   * components for steering bosses.
   */
  public int velX;
  public int velY;
  /**
   * Pixels added to posX each tick; the amount shrinks by one toward zero per tick, and stationary
   * enemies ignore it.
   */
  public int knockback;
  public boolean flying;
  /**
   * Position in Game.fallSteps while falling; -1 means the table ran out and the fall continues at
   * 8 pixels per tick; landing resets it to 0.
   */
  public int fallIndex;
  public boolean onGround;
  /**
   * Tile coordinates cached by walk() and moveAndCollide() and read by the state code for wall and
   * ledge tests.
   */
  public int tileRow;
  public int tileLeft;
  public int tileRight;

  /**
   * Selects the branch in update(); setState() assigns the entry sprite and registers when it
   * changes.
   */
  public int state;
  /**
   * Counts down once per update; fireBullet sets it from fireStats column 5, and most shooting
   * paths wait until it is 0.
   */
  public int cooldown;
  /**
   * Mirrors currentSprite: values above 100 refer to miscSprites at index minus 100, which lets
   * reset(true) rebuild currentSprite from this number alone.
   */
  public int spriteIndex;
  public Sprite currentSprite;
  public int frame;
  public int facing;
  /**
   * timer, counter, subState and phase are general registers whose meaning depends on type and
   * state; for example, type 10 keeps its base y in timer, and type 16 keeps the index of the
   * segment that fired last.
   */
  public int timer;
  public int counter;
  public int subState;
  public int phase;
  public boolean isBoss;
  public boolean explodesOnDeath;
  public boolean stationary;

  /**
   * Hit flash placed relative to posX and posY; drawWithEffect advances it and clears it once its
   * animation wraps to frame 0.
   */
  public Sprite effectSprite;
  public int effectX;
  public int effectY;
  public int effectFrame;
  public int effectDir;

  /**
   * walk() sets tileCol to the column ahead in the walk direction and tileColOther to the one
   * behind.
   */
  public int tileCol;
  public int tileColOther;

  // bullet slots: [0] active, [1] kind, [2] vx, [3] vy, [4] x, [5] y, [6] sprite,
  // [7] frame, [8] arc, [9] arc step, [10] flags
  public static int[][] bullets = new int[10][11];
  /**
   * One past the highest bullet slot that may be live; updateBullets and drawBullets stop there,
   * and updateBullets shrinks it.
   */
  public static int bulletCount;
  /**
   * Column and row pairs in tiles. waypointCount counts ints, so twice the number of points, and
   * waypointIndex stays even, pointing at a column entry.
   */
  public static int[] waypoints = new int[20];
  public static int waypointCount;
  public static int waypointIndex;
  // segments: [0] regrow timer, [1] hp, [2] anim dir, [3] frame, [4] x, [5] y,
  // [6] sway index, [7] knock offset, [8] fall index, [9] height
  public static int[][] segments = new int[5][10];
  /**
   * Saved with the snapshot (record 15); nothing in play writes it yet.
   */
  public static int[] platforms = new int[10];

  /**
   * Ticks in a row without horizontal movement; moveAndCollide reverses the enemy once this passes
   * 10.
   */
  public int stuckCounter;

  /**
   * Position in climbSteps while stepping up a ledge, or -1 when not climbing.
   */
  public int climbIndex;
  /**
   * Applied one entry per tick, the five steps lift the enemy 10+6+3+2+1 = 22 pixels, enough to
   * rise past one 16-pixel tile.
   */
  private static int[] climbSteps = { -10, -6, -3, -2, -1 };
  /**
   * 24 horizontal offsets forming one sway cycle, used by the segmented boss; indexes wrap at
   * swayOffsets.length.
   */
  public static int[] swayOffsets = { -16, -15, -13, -10, -6, -2, 2, 6, 10, 13, 15, 16, 16, 15, 13, 10, 6, 2, -2, -6,
      -10, -13, -15, -16 };

  /**
   * Per-type stats, indexed by type. Columns used here: 0 speed, 1 health, 2 start state, 3 idle
   * sprite, 4 attack sprite, 5 attack frame, 6 flags (1 boss, 2 flying, 4 explodes, 8
   * stationary), 7 and 8 hit box left and right, 9 hit box top, 10 death impact kind, 11 score, 12
   * show hit effect. Sprite indexes above 100 point into miscSprites at index minus 100.
   */
  public static int[][] enemyStats = {
      { 2, 160, 0, 130, 130, 0, 4, -1, -1, 1, 3, 50, 0 },
      { 0, 300, 5, 127, 128, 0, 8, 6, 23, 7, 1, 100, 0 },
      { 6, 300, 8, 2, 3, 0, 2, -1, -1, -1, 2, 150, 1 },
      { 0, 300, 13, 4, 4, 0, 12, 8, 18, -1, 2, 100, 0 },
      { 5, 300, 6, 8, 8, 6, 0, -1, -1, -1, 2, 100, 1 },
      { 4, 200, 11, 9, 9, 0, 4, -1, -1, 4, 2, 70, 0 },
      { 6, 3000, 6, 9, 11, 0, 1, 10, 40, 15, 2, 10, 1 },
      { 4, 300, 6, 0, 1, 0, 0, -1, -1, -1, 2, 150, 1 },
      { 4, 300, 8, 4, 4, 0, 2, 6, 30, 7, 2, 200, 1 },
      { 4, 300, 6, 5, 6, 0, 0, -1, -1, -1, 2, 150, 1 },
      { 5, 200, 10, 9, 10, 0, 4, -1, -1, -1, 2, 100, 0 },
      { 5, 3000, 12, 1, 2, 0, 3, -1, -1, -1, 2, 10, 1 },
      { 6, 160, 11, 1, 1, 0, 0, 8, 36, 7, 2, 100, 0 },
      { 5, 300, 17, 3, 2, 0, 4, 2, 26, 2, 2, 100, 0 },
      { 4, 300, 6, 4, 5, 0, 0, 2, 20, 6, 2, 150, 1 },
      { 4, 350, 6, 8, 9, 0, 0, -1, -1, -1, 2, 150, 1 },
      { 4, 2999, 16, 0, 1, 0, 3, 2, 19, -1, 2, 10, 1 },
      { 5, 300, 11, 0, 0, 0, 4, -1, -1, -1, 2, 100, 1 },
      { 3, 300, 8, 2, 2, 0, 2, -1, -1, -1, 2, 200, 1 },
      { 4, 300, 6, 4, 5, 0, 0, -1, -1, -1, 2, 150, 1 },
      { 4, 400, 18, 7, 8, 6, 0, -1, -1, -1, 2, 300, 0 },
      { 5, 4500, 12, 3, 3, 0, 3, -1, -1, -1, 2, 10, 1 }
  };

  /**
   * Rows by enemy type, columns as read here: 0 bullet kind (row of bulletStats), 1 horizontal
   * speed, 2 vertical speed, 3 arc row in bulletArcs or -1, 4 flags (1 aim at player, 2
   * per-direction frames), 5 cooldown, 6 and 7 muzzle x when facing left and right, 8 muzzle y, 9
   * muzzle particle sprite or -1, 10 and 11 particle x, 12 particle y. Every ten-entry row has -1
   * in column 9, so fireBullet does not read columns 10 to 12 for those rows.
   */
  public static int[][] fireStats = {
      {},
      { 0, 6, 0, -1, 0, 25, 0, 21, 7, 29, -16, 28, 5 },
      { 0, 6, 4, -1, 1, 30, 0, 26, 31, -1 },
      { 4, 7, 0, -1, 0, 25, 6, 6, 7, -1 },
      { 3, 7, 0, -1, 0, 15, 0, 14, 6, 74 + 42, -16, 0x1B, 1 },
      { 0, 0, 0, -1, 0, 0, 0, 0, 0, -1 },
      { 3, 7, 0, -1, 0, 15, 0, 21, 16, 70 + 42, -15, 0x23, 13 },
      { 1, 8, 0, -1, 0, 20, 0, 21, 6, -1, 0, 0, 0 },
      { 0, 3, 8, 0, 0, 20, 5, 27, 15, -1 },
      { 3, 7, 0, -1, 0, 20, 3, 16, 19, 69 + 38, -14, 0x1E, 14 },
      {},
      { 0, 6, 4, -1, 1, 20, 6, 26, 25, -1 },
      { 0, 0, 0, -1, 0, 0, 0, 0, 0, -1 },
      {},
      { 1, 7, 0, -1, 0, 20, 0, 12, 22, 12, -15, 0x17, 19 },
      { 3, 7, 0, -1, 0, 20, 0, 22, 21, 110, -16, 0x24, 16 },
      { 5, 6, 0, -1, 0, 50, 0, 23, 7, -1 },
      {},
      { 2, 3, 8, -1, 0, 25, 9, 9, 14, -1 },
      { 1, 8, 0, -1, 0, 20, 1, 16, 10, 106, -16, 0x1D, 6 },
      { 6, 6, 5, 1, 3, 60, -1, -1, 0, -1 },
      { 6, 6, 4, 1, 3, 15, -1, -1, 8, -1 }
  };

  /**
   * Each row is a flat list of x,y step pairs read two entries per tick; updateBullets mirrors the
   * x step by the sign of the bullet's horizontal speed.
   */
  public static int[][] bulletArcs = {
      { 4, 2, 2, 6, 1, 12 },
      { 0, -14, 0, -12, 0, -10, 0, -8, 0, -6, 1, -5, 2, -3, 2, -2, 0, 0, 4, -1, 6, 1, 8, 2 },
      { 0, -14, 0, -10, 0, -8, 0, -6, 1, -5, 2, -3, 2, -2, 4, -1, 6, 1, 8, 2 }
  };

  /**
   * Rows by bullet kind: 0 miscSprites index, 1 width, 2 height, 3 the amount passed to
   * hurtPlayer, 5 the impact kind passed to spawnImpact.
   */
  public static int[][] bulletStats = {
      { 0x20, 6, 6, 50, 2, 0 },
      { 0x21, 12, 5, 50, 3, 0 },
      { 0x22, 7, 11, 100, 5, 3 },
      { 0x23, 13, 3, 70, 2, 0 },
      { 0x24, 13, 5, 100, 3, 0 },
      { 0x25, 7, 6, 100, 4, 4 },
      { 0x26, 13, 13, 100, 4, 1 }
  };

  /**
   * Captures the Game singleton at construction time, so the game must exist before any Enemy is
   * created.
   */
  private Game game = Game.getInstance();
  /**
   * Radius in tiles: half plus a third of the screen width in tiles, with integer division on each
   * part.
   */
  private static final int ENGAGE_RADIUS = (Game.tileCols / 2 + Game.tileCols / 3);
  /**
   * Square of the radius in pixels, with 16-pixel tiles. If Game.tileCols were 12, the radius
   * would be 6+4 = 10 tiles or 160 pixels, giving 25600.
   */
  private static final int ENGAGE_RANGE_SQ = 16 * ENGAGE_RADIUS * (16 * ENGAGE_RADIUS);
  /**
   * Four fifths of the engage square, so 20480 in that example. Random draws against it pass less
   * often than draws against ENGAGE_RANGE_SQ at the same distance.
   */
  private static final int SHOOT_RANGE_SQ = ENGAGE_RANGE_SQ - ENGAGE_RANGE_SQ / 5;

  public Enemy() {
    reset(false);
  }

  /**
   * With spriteOnly set, only currentSprite is rebuilt from spriteIndex, and only for active
   * enemies. Otherwise the per-enemy fields are zeroed and the enemy is made inactive.
   */
  public void reset(boolean spriteOnly) {
    if (spriteOnly) {
      if (active) {
        currentSprite = (spriteIndex > 100 ? game.miscSprites[spriteIndex - 100] : game.enemySprites[spriteIndex]);
      }
      return;
    }

    active = false;
    type = 0;

    posX = 0;
    posY = 0;
    health = 0;

    boundRight = 0;
    boundBottom = 0;

    velX = 0;
    velY = 0;
    knockback = 0;
    flying = false;
    fallIndex = 0;
    onGround = false;
    tileRow = tileLeft = tileRight = 0;

    state = 0;
    spriteIndex = 0;
    currentSprite = null;
    frame = 0;
    facing = 0;
    timer = 0;
    counter = 0;
    subState = 0;
    phase = 0;
    isBoss = false;
    explodesOnDeath = false;

    // These counters are static, so a full reset of any one enemy empties the bullet list and the
    // waypoint path for every enemy.
    bulletCount = 0;
    waypointCount = 0;
    waypointIndex = 0;

    tileCol = 0;
    tileColOther = 0;

    climbIndex = -1;
    stuckCounter = 0;
  }

  /**
   * Places a new enemy of the given type in tile cell col,row, with the sprite's bottom on the
   * bottom edge of that cell, and loads its stats.
   */
  public void spawn(int type, int col, int row) {
    active = true;
    this.type = type;

    // Picks either direction at full type speed with roughly even odds; facing 0 means right and 1
    // means left.
    velX = (ByteCodec.getInstance().nextInt(1000) > 500 ? enemyStats[this.type][0] : -enemyStats[this.type][0]);
    facing = (velX > 0 ? 0 : 1);
    frame = 0;
    knockback = 0;
    // Decodes the column 6 flag bits documented on enemyStats.
    flying = (enemyStats[this.type][6] & 2) == 2;
    explodesOnDeath = (enemyStats[this.type][6] & 4) == 4;
    isBoss = (enemyStats[this.type][6] & 1) == 1;
    stationary = (enemyStats[this.type][6] & 8) == 8;
    fallIndex = 0;
    // Starts grounded so the first update runs state logic; moveAndCollide clears this on the same
    // tick if there is no floor.
    onGround = true;

    state = enemyStats[this.type][2];
    spriteIndex = enemyStats[this.type][3];
    currentSprite = ((enemyStats[this.type][3] > 100) ? game.miscSprites[enemyStats[this.type][3] - 100]
        : game.enemySprites[enemyStats[this.type][3]]);
    health = enemyStats[this.type][1];

    posX = col * 16;
    // Example: row 5 with a 24-pixel sprite gives 80 + 16 - 24 = 72, so the sprite bottom sits at
    // 96, the top of row 6.
    posY = row * 16 + 16 - currentSprite.height;
    climbIndex = -1;
    effectSprite = null;

    if (this.type == 1) {
      posY += 4;
      subState = 0;
    }

    if (this.type == 13) {
      subState = 0;
      timer = 15;
    }

    if (this.type == 3) {
      posY += 8;
    }

    if (this.type == 10) {
      // Type 10 keeps its unhovered y in timer; state 10 restores posY from it each tick.
      timer = posY;
      counter = 0;
    }

    if (this.type == 20) {
      facing = 0;
    }

    if (this.type == 21) {
      // Type 21 starts by waiting timer ticks; subState 3 is the number of shots in one volley and
      // also the number of tail pieces draw() shows.
      timer = 10 + ByteCodec.getInstance().nextInt(60);
      counter = 0;
      subState = 3;
      phase = 0;
    }

    // Negative hit box edges are defaults that get replaced from the sprite on first spawn. They
    // are written back into the shared table, so later spawns of this type reuse them.
    if (enemyStats[this.type][7] < 0) {
      enemyStats[this.type][7] = 0;
    }

    if (enemyStats[this.type][8] < 0) {
      enemyStats[this.type][8] = currentSprite.width - 1;
    }

    boundLeft = posX + enemyStats[this.type][7];
    boundTop = posY + enemyStats[this.type][9];
    boundRight = posX + enemyStats[this.type][8];
    boundBottom = posY + currentSprite.height;

    // Steering bosses take their first step toward the current waypoint at once, which reads the
    // waypoints array.
    if (isBoss && enemyStats[this.type][2] == 12) {
      steerTowardTarget();
    }

    if (isBoss && type == 16) {
      // Stacks five segments with a 1-pixel gap so the lowest one ends at the cell bottom. With a
      // 20-pixel sprite, each slot is 21 pixels and the stack is 104 tall; segment 4 then spans
      // from segY+84 to segY+104, which is row*16+16.
      int segY = row * 16 + 16 - ((1 + currentSprite.height) * 5 - 1);
      for (int seg = 0; seg < 5; seg++) {
        segments[seg][0] = 0;
        segments[seg][2] = (seg % 2 == 0 ? 1 : -1);
        segments[seg][3] = 0;
        segments[seg][6] = seg;
        segments[seg][4] = posX + swayOffsets[segments[seg][6]];
        segments[seg][5] = segY + ((1 + currentSprite.height) * seg);
        segments[seg][7] = 0;
        segments[seg][8] = -1;
        segments[seg][9] = currentSprite.height;
        // Segment 0 is the head: it is 4 pixels taller and shifted up to match, and draw() shows
        // it with the attack sprite. Its damage goes to health, while the other segments start
        // with 150 hit points each.
        if (seg == 0) {
          segments[seg][0] = 1200;
          segments[seg][9] += 4;
          segments[seg][5] -= 4;
        } else {
          segments[seg][1] = 150;
        }
      }
    }
  }

  /**
   * Advances this enemy by one tick: contact test, knockback, state behaviour, transition and then
   * physics.
   */
  public void update() {
    if (!active) {
      return;
    }
    if (cooldown > 0) {
      cooldown--;
    }

    boolean engaged = false;
    // Contact counts only while game.playerHitTimer is 0 and playerState isn't 11, and only when
    // the two hit boxes overlap.
    if (game.playerHitTimer == 0 && game.playerState != 11) {
      if (boundLeft < game.playerRight && boundRight > game.playerLeft && boundTop < game.playerBottom
          && boundBottom > game.playerTop) {
        engaged = true;
      }
    }

    int prevX = posX;

    // Knockback moves posX after prevX is taken, so a wall rollback in moveAndCollide also undoes
    // the push.
    if (!stationary && knockback != 0) {
      posX += knockback;
      knockback += (knockback > 0 ? -1 : 1);
    }

    if (engaged) {
      if (explodesOnDeath) {
        // Enemies that explode on contact die with killed false and quiet true, so they give no
        // score and drop nothing.
        die(false, true);
        return;
      }
      if (type == 12) {
        game.hurtPlayer(true, posX + (currentSprite.width >> 1), 50);
      }
    }

    // Vertical window for noticing the player: player y strictly between 32 pixels above the enemy
    // top and 10 pixels below its bottom.
    int rangeMin = posY - 32;
    int rangeMax = posY + 10 + currentSprite.height;
    int centerX = posX + (currentSprite.width >> 1);
    int playerCenterX = game.playerX + (27 / 2);
    int dx = centerX - playerCenterX;
    // The side the player is on, as a facing: 0 right, 1 left.
    int playerSide = (dx > 0 ? 1 : 0);
    // Only the horizontal gap is squared, so height matters only through the rangeMin and rangeMax
    // window.
    int distSq = dx * dx;

    // A walker in mid-air skips all state behaviour and only falls in moveAndCollide; flying
    // enemies run it anyway.
    if (onGround || flying) {
      int nextState = -1;

      switch (state) {
        case 0:
          // Idle: waits out the timer set by setState, then plays the state 4 animation.
          if (timer-- < 0) {
            nextState = 4;
          }
          break;
        case 4:
          // States 4 and 3 each play one animation pass, forward or backward; when frame wraps to
          // 0, they move on to states 2 and 0.
          frame = currentSprite.nextFrame(frame, 1);
          if (frame == 0) {
            nextState = 2;
          }
          break;
        case 3:
          frame = currentSprite.nextFrame(frame, -1);
          if (frame == 0) {
            nextState = 0;
          }
          break;
        case 1: {
          walk();
          // The roll is drawn before the edge test and shared by both outcomes. After a forced
          // turn, a roll under 400 blinks (state 2), 400 to 599 goes idle (state 3) and the rest
          // keep walking. Without a turn, rolls 0 to 4 blink and 5 to 14 go idle.
          int roll = ByteCodec.getInstance().nextInt(1000);
          // Turns on a small random chance, at the left map edge while moving left, at column 150,
          // when the tile ahead at foot level is above 231, or when the tile below that is under
          // 231.
          if (ByteCodec.getInstance().nextInt(1000) < 5 || (posX < 0 && velX < 0) || tileRight == 150
              || game.tileMap[tileRow][tileCol][2] > 231 || game.tileMap[tileRow + 1][tileCol][2] < 231) {
            reverse();
            if (roll < 400) {
              nextState = 2;
            } else if (roll < 600) {
              nextState = 3;
            }
          } else if (roll < 5) {
            nextState = 2;
          } else if (roll < 15) {
            nextState = 3;
          }
        }
          break;
        case 5:
          // subState drives an open, fire, close cycle: 0 closed, 1 and -1 playing the opening
          // animation forward or back, 2 open and able to fire, 3 playing the shot animation on
          // miscSprites[28].
          if (subState == 0) {
            // Since && binds tighter than ||, the draw above 990 opens it whatever the player's
            // position.
            if (game.playerY > rangeMin && game.playerY < rangeMax
                && ByteCodec.getInstance().nextInt(ENGAGE_RANGE_SQ) > distSq
                || ByteCodec.getInstance().nextInt(1000) > 990) {
              subState = 1;
              facing = playerSide;
            }
          } else if (subState == 2) {
            if (game.playerY > rangeMin && game.playerY < rangeMax
                && ByteCodec.getInstance().nextInt(ENGAGE_RANGE_SQ) > distSq
                && ByteCodec.getInstance().nextInt(1000) > 930
                || ByteCodec.getInstance().nextInt(1000) > 990) {
              // Firing from the open position also needs cooldown at 0; otherwise the enemy stays
              // open and tries again next tick.
              if (cooldown == 0) {
                subState = 3;
                spriteIndex = 128;
                currentSprite = game.miscSprites[28];
                frame = 0;
                facing = playerSide;
                fireBullet();
              }
            } else if (ByteCodec.getInstance().nextInt(1000) > 990) {
              subState = -1;
            } else if (ByteCodec.getInstance().nextInt(1000) > 990) {
              facing = (facing == 0 ? 1 : 0);
            }
          } else if (subState == 3) {
            frame = currentSprite.nextFrame(frame, 1);
            if (frame == 0) {
              subState = 2;
              spriteIndex = 127;
              currentSprite = game.miscSprites[27];
              // Returns to the open sprite at frame 7, which is the frame the opening animation
              // stops at.
              frame = 7;
            }
          } else if (subState == 1 || subState == -1) {
            // Passing subState as the step plays forward for 1 and backward for -1; frame 7 means
            // fully open and frame 0 fully closed.
            frame = currentSprite.nextFrame(frame, subState);
            if (frame == 7) {
              subState = 2;
            } else if (frame == 0) {
              subState = 0;
            }
          }
          break;
        case 7:
          frame = currentSprite.nextFrame(frame, 1);
          // Shot state: waits out the timer set on entry, then fires whenever cooldown allows
          // until the animation wraps to 0, then returns to walking state 6.
          if (timer > 0) {
            timer--;
          } else {
            if (cooldown == 0) {
              fireBullet();
            }
            if (frame == 0) {
              nextState = 6;
            }
          }
          break;
        case 6:
          // Walker that may turn toward the player, shoot along its facing, or climb a one-tile
          // ledge; the decisions are made only on the ground and not mid-climb.
          if (climbIndex < 0 && onGround) {
            if (game.playerY > rangeMin && game.playerY < rangeMax
                && ByteCodec.getInstance().nextInt(ENGAGE_RANGE_SQ) > distSq) {
              // The enemy is moving away from the player. The test on ENGAGE_RANGE_SQ - distSq
              // passes only when distSq is within 10240 of the limit, so it is near the outer edge
              // of range. Restoring prevX cancels the one-tick nudge that reverse() adds and this
              // tick's knockback.
              if ((playerSide == 0 && velX < 0) || (playerSide == 1 && velX > 0)) {
                if (ENGAGE_RANGE_SQ - distSq < 10240 && ByteCodec.getInstance().nextInt(ENGAGE_RANGE_SQ) > distSq
                    && ByteCodec.getInstance().nextInt(1000) > 600) {
                  reverse();
                  posX = prevX;
                }
              } else if (cooldown == 0 && distSq > 576 && ByteCodec.getInstance().nextInt(SHOOT_RANGE_SQ) > distSq
                  && ByteCodec.getInstance().nextInt(1000) > 500) {
                int shotY = posY + fireStats[type][8] - (bulletStats[fireStats[type][0]][2] >> 1);
                if (shotY >= game.playerTop && shotY <= game.playerBottom) {
                  nextState = 7;
                }
              }
            }
          } else {
            // Mid-climb, posY follows climbSteps and climbIndex returns to -1 after the last step.
            posY += climbSteps[climbIndex];
            climbIndex++;
            if (climbIndex == climbSteps.length) {
              climbIndex = -1;
            }
          }
          walk();
          // The row limits keep tileRow - 1 and tileRow + 2 inside the 20 map rows used by the
          // checks below.
          if (climbIndex < 0 && tileRow >= 1 && tileRow < 17) {
            if (ByteCodec.getInstance().nextInt(1000) < 5 || posX < 0 || tileRight == 150) {
              reverse();
            } else if (game.tileMap[tileRow][tileCol][2] > 231
                || (game.tileMap[tileRow + 1][tileCol][2] < 231
                    && (game.tileMap[tileRow + 2][tileCol][2] < 231
                        && game.tileMap[tileRow + 2][tileColOther][2] < 231))) {
              // Climbs only if grounded, blocked ahead and the tile above that block is under 231,
              // with an 80 percent chance; otherwise turns back.
              if (onGround && game.tileMap[tileRow][tileCol][2] > 231 && game.tileMap[tileRow - 1][tileCol][2] < 231
                  && ByteCodec.getInstance().nextInt(1000) > 200) {
                climbIndex = 0;
              } else {
                reverse();
              }
            }
          }
          break;
        case 8:
          // Patrol state that notices only a player whose y is below posY, drawing against
          // distance before turning or shooting.
          if (game.playerY > posY && ByteCodec.getInstance().nextInt(ENGAGE_RANGE_SQ) > distSq) {
            if ((playerSide == 0 && velX < 0) || (playerSide == 1 && velX > 0)) {
              if (ENGAGE_RANGE_SQ - distSq < 2560 && ByteCodec.getInstance().nextInt(1000) > 300) {
                reverse();
                posX = prevX;
              }
            } else if (cooldown == 0 && ByteCodec.getInstance().nextInt(SHOOT_RANGE_SQ) > distSq
                && ByteCodec.getInstance().nextInt(1000) > 100) {
              // Types 8 and 18 also require the muzzle x (fireStats column 6 when moving left, 7
              // when moving right) to be within 8 pixels of the player's horizontal span.
              if (type == 8 || type == 18) {
                int targetX = (velX < 0 ? (posX + fireStats[type][6]) : (posX + fireStats[type][7]));
                if (targetX >= game.playerLeft - 8 && targetX <= game.playerRight + 8
                    && ByteCodec.getInstance().nextInt(1000) > 500) {
                  nextState = 9;
                }
              } else if (ByteCodec.getInstance().nextInt(1000) > 500) {
                nextState = 9;
              }
            }
          }
          walk();
          if (ByteCodec.getInstance().nextInt(1000) < 2 || posX < 0 || tileRight == 150
              || game.tileMap[tileRow][tileCol][2] > 231) {
            reverse();
          }
          break;
        case 9:
          // Keeps patrolling while shooting: walk() also advances the frame, and the state returns
          // to 8 once the frame wraps to 0 after the wait.
          walk();
          if (ByteCodec.getInstance().nextInt(1000) < 2 || posX < 0 || tileRight == 150
              || game.tileMap[tileRow][tileCol][2] > 231) {
            reverse();
          }
          if (timer > 0) {
            timer--;
          } else {
            if (cooldown == 0) {
              fireBullet();
            }
            if (frame == 0) {
              nextState = 8;
            }
          }
          break;
        case 10:
          // Drops back to the base y stored in timer, because moveAndCollide raised posY by the
          // hover offset last tick.
          posY = timer;
          if (game.playerY > rangeMin && game.playerY < rangeMax) {
            if ((playerSide == 0 && velX < 0) || (playerSide == 1 && velX > 0)) {
              if (ENGAGE_RANGE_SQ - distSq < 2048 && ByteCodec.getInstance().nextInt(1000) > 500) {
                reverse();
                posX = prevX;
              }
            } else if (ByteCodec.getInstance().nextInt(SHOOT_RANGE_SQ) > distSq
                && currentSprite != game.enemySprites[enemyStats[type][4]] && frame == 0) {
              spriteIndex = enemyStats[type][4];
              currentSprite = game.enemySprites[spriteIndex];
            } else if (currentSprite != game.enemySprites[enemyStats[type][3]] && frame == 0) {
              spriteIndex = enemyStats[type][3];
              currentSprite = game.enemySprites[spriteIndex];
            }
          }
          walk();
          if (ByteCodec.getInstance().nextInt(1000) < 2 || posX < 0 || tileRight == 150
              || game.tileMap[tileRow][tileCol][2] > 231
              || game.tileMap[tileRow + 1][tileCol][2] < 231) {
            reverse();
          }
          // counter steps through Game.hoverOffsets and wraps, and moveAndCollide reads it for the
          // vertical bob.
          if (++counter == Game.hoverOffsets.length) {
            counter = 0;
          }
          break;
        case 11:
          walk();
          if (ByteCodec.getInstance().nextInt(1000) < 2 || posX < 0 || tileRight == 150
              || game.tileMap[tileRow + 1][tileCol][2] < 231
              || game.tileMap[tileRow][tileCol][2] > 231) {
            // Type 13 turns into state 17 on 40 percent of its turns; the others just turn.
            if (type == 13 && ByteCodec.getInstance().nextInt(1000) < 400) {
              nextState = 17;
            }
            reverse();
          }
          break;
        case 12:
          updateMovement(distSq, playerSide);
          break;
        case 13:
          // Stationary shooter: fires on entering state 14, which plays the shot from frame 1
          // until it wraps and returns to 13.
          if (game.playerY > rangeMin && game.playerY < rangeMax) {
            if (ByteCodec.getInstance().nextInt(ENGAGE_RANGE_SQ) > distSq
                && ByteCodec.getInstance().nextInt(1000) > 800 && cooldown == 0) {
              nextState = 14;
              facing = playerSide;
              fireBullet();
            }
          }
          break;
        case 2:
          // Blinks between the last two frames: every 8 ticks phase toggles and counter drops by
          // one. With counter 3 it blinks at ticks 8, 16 and 24 and walks on the next tick.
          if (counter != 0) {
            if (--timer == 0) {
              phase = (phase == 0 ? 1 : 0);
              frame = currentSprite.lastFrame() - phase;
              timer = 8;
              counter--;
            }
          } else {
            nextState = 1;
          }
          break;
        case 14:
          frame = currentSprite.nextFrame(frame, 1);
          if (frame == 0) {
            nextState = 13;
          }
          break;
        case 15:
          updateSequence();
          break;
        case 16:
          updateSegments(rangeMin, rangeMax, playerSide);
          break;
        case 17:
          // setState(17) leaves subState at -1 from the previous exit, so the sprite first plays
          // backward from frame 2 to 0. It then waits for the timer and the player, or for a 1
          // percent chance.
          if (subState == 0) {
            if (timer-- < 0 && game.playerY > rangeMin && game.playerY < rangeMax
                && ByteCodec.getInstance().nextInt(ENGAGE_RANGE_SQ) > distSq
                || ByteCodec.getInstance().nextInt(1000) > 990) {
              subState = 1;
            }
          } else if (subState == 1 || subState == -1) {
            frame = currentSprite.nextFrame(frame, subState);
            // Reaching frame 2 going forward returns to walking state 11 with the attack sprite
            // and a fresh wait of 10 to 39 ticks.
            if (frame == 2) {
              subState = -1;
              nextState = 11;
              spriteIndex = enemyStats[type][4];
              currentSprite = game.enemySprites[spriteIndex];
              frame = 0;
              timer = 10 + ByteCodec.getInstance().nextInt(30);
            } else if (frame == 0) {
              subState = 0;
            }
          }
          break;
        case 19:
          // Attack of the stride walker, which always reads enemyStats row 20: fires when the
          // frame reaches that row's attack frame, then falls into state 18 once the animation
          // wraps.
          frame = currentSprite.nextFrame(frame, 1);
          if (frame == enemyStats[20][5]) {
            fireBullet();
            break;
          }
          if (frame != 0) {
            break;
          }
          state = 18;
          spriteIndex = enemyStats[20][3];
          currentSprite = game.enemySprites[spriteIndex];
          frame = 0;
          // the attack is over: continue with the walking logic of state 18
        case 18:
          // Turn and attack choices are made only at a stride boundary: frame 0 when moving right,
          // the last frame when moving left.
          if ((playerSide == 0 && velX < 0) || (playerSide == 1 && velX > 0)) {
            if ((velX > 0 && frame == 0 || velX < 0 && frame == currentSprite.lastFrame())
                && ENGAGE_RANGE_SQ - distSq < 3072 && ByteCodec.getInstance().nextInt(1000) > 700) {
              reverse();
            }
          } else if ((velX > 0 && frame == 0 || velX < 0 && frame == currentSprite.lastFrame()) && cooldown == 0
              && ByteCodec.getInstance().nextInt(SHOOT_RANGE_SQ) > distSq
              && ByteCodec.getInstance().nextInt(1000) > 300) {
            // When moving left, posX is pushed 34 pixels to the right before the attack animation
            // starts.
            if (velX < 0) {
              posX += 34;
            }
            nextState = 19;
            break;
          }
          // Moves in 34-pixel strides: the frame steps forward when moving right and backward when
          // moving left, and each wrap shifts posX by 34. Moving prevX with it makes
          // moveAndCollide treat the new spot as this tick's start.
          int moveDir = (velX > 0) ? 1 : -1;
          frame = currentSprite.nextFrame(frame, moveDir);
          if (moveDir > 0 && frame == 0) {
            posX += 34;
            prevX = posX;
          } else if (moveDir < 0 && frame == currentSprite.lastFrame()) {
            posX -= 34;
            prevX = posX;
          }
          // Rewrites the type 20 hit box columns in the shared table from the metrics of the
          // current frame.
          enemyStats[20][7] = currentSprite.frameMetric(Sprite.LEFT, frame);
          enemyStats[20][8] = enemyStats[20][7] + currentSprite.frameMetric(Sprite.WIDTH, frame);
          enemyStats[20][9] = currentSprite.frameMetric(Sprite.TOP, frame);
          if (moveDir > 0 && frame == 0 || moveDir < 0 && frame == currentSprite.lastFrame()) {
            // Looks one stride ahead and turns around at the map edge, at a tile above 231 at foot
            // level, or where the tile below is under 231.
            int newX = posX + (moveDir > 0 ? 34 : -34);
            tileLeft = newX / 16;
            tileRight = (newX + 34) / 16;
            tileRow = (posY + currentSprite.height - 1) / 16;
            if (moveDir > 0) {
              tileCol = tileRight;
            } else {
              tileCol = tileLeft;
            }
            if (newX < 0 || tileRight >= 150 || game.tileMap[tileRow][tileCol][2] > 231
                || game.tileMap[tileRow + 1][tileCol][2] < 231) {
              reverse();
            }
          }
          break;
      }
      // -1 means no change; any other value resets the frame and runs the entry setup.
      setState(nextState);
    }

    // Runs every active tick, even when the state switch was skipped while falling.
    moveAndCollide(prevX);
  }

  /**
   * Entry setup for a new state: frame starts at 0 unless a case overrides it. Type 6 entering
   * state 7 or 9 is redirected to sequence state 15.
   */
  private void setState(int newState) {
    if (newState >= 0) {
      frame = 0;
      state = newState;

      switch (state) {
        case 0:
          spriteIndex = 130;
          currentSprite = game.miscSprites[30];
          timer = ByteCodec.getInstance().nextInt(20) + 50;
          break;
        case 2:
          spriteIndex = 131;
          currentSprite = game.miscSprites[31];
          frame = currentSprite.lastFrame();
          timer = 8;
          phase = 0;
          // Sets how many blinks state 2 performs before it walks again.
          counter = ByteCodec.getInstance().nextInt(4) + 1;
          break;
        case 3:
          spriteIndex = 130;
          currentSprite = game.miscSprites[30];
          frame = currentSprite.lastFrame();
          break;
        case 6:
        case 8:
          spriteIndex = enemyStats[type][3];
          currentSprite = game.enemySprites[spriteIndex];
          if (type == 9) {
            frame = currentSprite.lastFrame() - 1;
          }
          break;
        case 7:
        case 9:
          if (type == 6) {
            state = 15;
            counter = 0;
            spriteIndex = 10;
            currentSprite = game.enemySprites[spriteIndex];
            timer = currentSprite.lastFrame() - 1;
            frame = currentSprite.lastFrame() - 1;
            break;
          }
          spriteIndex = enemyStats[type][4];
          currentSprite = game.enemySprites[spriteIndex];
          // Types 7, 8 and 2 wait a full animation before their first shot; types 14, 15 and 19
          // start at the table's attack frame; the rest may fire at once.
          if (type == 7 || type == 8 || type == 2) {
            timer = currentSprite.lastFrame();
          } else if (type == 14 || type == 15 || type == 19) {
            frame = enemyStats[type][5];
          } else {
            timer = 0;
          }
          // When the idle and attack sprites are the same row and column 5 is set, play starts one
          // frame before the attack frame.
          if (enemyStats[type][3] == enemyStats[type][4] && enemyStats[type][5] != 0) {
            frame = enemyStats[type][5] - 1;
          }
          break;
        case 14:
          frame = 1;
          break;
        case 17:
          spriteIndex = enemyStats[type][3];
          currentSprite = game.enemySprites[spriteIndex];
          frame = 2;
          break;
        case 19:
          // Saves posX in timer and widens the type 20 hit box to the whole attack sprite.
          timer = posX;
          spriteIndex = enemyStats[20][4];
          currentSprite = game.enemySprites[spriteIndex];
          enemyStats[20][7] = 0;
          enemyStats[20][8] = currentSprite.width;
          enemyStats[20][9] = 0;
      }
    }
  }

  /**
   * Three-part attack for type 6, stepped by counter. Part 0 plays sprite 10 backward for timer
   * ticks. Part 1 shows sprite 11 for 4 ticks, stepping every other tick and firing when timer
   * reaches 2. Part 2 plays sprite 10 forward for lastFrame ticks, then returns to walking state
   * 6.
   */
  private void updateSequence() {
    if (counter == 0) {
      frame = currentSprite.nextFrame(frame, -1);
      if (--timer == 0) {
        counter = 1;
        timer = 4;
        spriteIndex = 11;
        currentSprite = game.enemySprites[spriteIndex];
      }
      return;
    }
    if (counter == 1) {
      if (timer % 2 == 0) {
        frame = currentSprite.nextFrame(frame, 1);
      }
      if (--timer == 0) {
        counter = 2;
        spriteIndex = 10;
        currentSprite = game.enemySprites[spriteIndex];
        timer = currentSprite.lastFrame();
        frame = 0;
      } else if (timer == 2) {
        fireBullet();
      }
      return;
    }
    if (counter == 2) {
      frame = currentSprite.nextFrame(frame, 1);
      if (--timer == 0) {
        spriteIndex = enemyStats[type][3];
        currentSprite = game.enemySprites[spriteIndex];
        frame = 0;
        state = 6;
      }
    }
  }

  /**
   * Steering boss turn: it turns to face the player, but type 21 only does so between volleys when
   * timer is 0, then steps along the waypoint path.
   */
  private void updateMovement(int distSq, int playerSide) {
    if ((playerSide == 0 && facing == 1) || (playerSide == 1 && facing == 0)) {
      if (type != 21 || timer == 0) {
        facing = (facing == 0 ? 1 : 0);
      }
    }

    steerTowardTarget();

    if (type == 21) {
      // Type 21 cycle: phase 0 waits, phase 1 extends counter by 2 per tick up to span, phase 2
      // fires a volley and phase 3 retracts counter to 0. draw() offsets the body by counter.
      if (phase == 0) {
        if (timer == 0) {
          phase = 1;
        } else {
          timer--;
        }
      } else if (phase == 1) {
        counter += 2;
        // The extension is longer below 3000 health. counter starts at 0 and moves in steps of 2,
        // so it lands exactly on 12 or 16.
        int span = (health < 3000 ? 16 : 12);
        if (counter == span) {
          phase = 2;
          timer = fireStats[type][5];
        }
      } else if (phase == 2) {
        if (timer == 0) {
          // subState counts the shots left in the volley; once it is 0 the volley ends and it is
          // refilled to 3 for the next one.
          if (subState == 0) {
            phase = 3;
            subState = 3;
            return;
          }
          timer = fireStats[type][5];
          // Example facing right with counter 12: the sweep is 12+44-25 = 31, and shots with
          // subState 3, 2 and 1 put the muzzle at 37, 33 and 29. Facing left, the sweep is 21-12 =
          // 9, giving 3, 7 and 11.
          int sweep = (facing == 0 ? (counter + 44 - 25) : (21 - counter));
          if (facing == 0) {
            // Writes the muzzle offset into the shared fireStats row so fireBullet() picks it up.
            fireStats[type][7] = sweep + (subState * 4 - 6);
          } else {
            fireStats[type][6] = sweep - (subState * 4 - 6);
          }
          fireBullet();
          subState--;
        } else {
          timer--;
        }
      } else if (phase == 3) {
        counter -= 2;
        if (counter == 0) {
          timer = 10 + ByteCodec.getInstance().nextInt(20);
          phase = 0;
        }
      }
    } else {
      // Other steering bosses start an attack animation lasting lastFrame - 1 ticks, fire when
      // timer reaches 1 and restore the idle sprite at 0.
      if (timer == 0 && cooldown == 0 && ByteCodec.getInstance().nextInt(SHOOT_RANGE_SQ) > distSq
          && ByteCodec.getInstance().nextInt(1000) > 100) {
        spriteIndex = enemyStats[type][4];
        currentSprite = game.enemySprites[spriteIndex];
        frame = 0;
        timer = currentSprite.lastFrame() - 1;
        return;
      }
      if (timer != 0) {
        timer--;
        if (timer == 1) {
          fireBullet();
        } else if (timer == 0) {
          spriteIndex = enemyStats[type][3];
          currentSprite = game.enemySprites[spriteIndex];
          frame = 0;
        }
      }
    }
  }

  /**
   * Body logic for the type 16 boss. Segments are handled from bottom to top so each can rest on
   * the one below, which is already updated this tick.
   */
  private void updateSegments(int rangeMin, int rangeMax, int playerSide) {
    if ((playerSide == 0 && facing == 1) || (playerSide == 1 && facing == 0)) {
      facing = (facing == 0 ? 1 : 0);
    }

    for (int seg = 4; seg >= 0; seg--) {
      segments[seg][6]++;
      if (segments[seg][6] == swayOffsets.length) {
        segments[seg][6] = 0;
      }
      // x is posX plus the sway offset plus a knock offset that decays by one per tick; the head
      // sits 4 pixels further right.
      segments[seg][4] = posX + swayOffsets[segments[seg][6]];
      if (segments[seg][7] != 0) {
        segments[seg][4] += segments[seg][7];
        segments[seg][7] += (segments[seg][7] > 0 ? -1 : 1);
      }

      if (seg == 0) {
        segments[seg][4] += 4;
      } else {
        // Neighbouring segments animate in opposite directions, since spawn set alternating
        // directions.
        segments[seg][3] = currentSprite.nextFrame(segments[seg][3], segments[seg][2]);
        if (segments[seg][0] != 0) {
          segments[seg][0]--;
          // Regrowth: during the last height ticks of the timer, the segment gains one pixel of
          // height and rises one pixel per tick, plus one extra pixel on the first tick.
          // Destruction moved it down by height+1, so it ends where it started with its hit points
          // refilled.
          if (segments[seg][0] < currentSprite.height) {
            if (segments[seg][0] == currentSprite.height - 1) {
              segments[seg][5]--;
            }
            segments[seg][9]++;
            segments[seg][5]--;
            if (segments[seg][0] == 0) {
              segments[seg][1] = 150;
            }
          }
        } else if (segments[seg][0] == 0 && cooldown == 0
            && (timer != seg || ByteCodec.getInstance().nextInt(1000) > 950)) {
          // Vertical window from 32 pixels above this segment to 32 pixels below the boss sprite's
          // bottom, with a 90 percent chance once the player is inside it.
          int top = segments[seg][5] - 32;
          int bottom = posY + 32 + currentSprite.height;
          if (game.playerY > top && game.playerY < bottom && ByteCodec.getInstance().nextInt(1000) > 100) {
            timer = seg;
            fireBullet();
          }
        }
      }

      // A gap to the segment below wider than 1 plus this segment's height starts a fall.
      if (seg < 4 && segments[seg + 1][5] - segments[seg][5] > 1 + segments[seg][9] && segments[seg][8] == -1) {
        segments[seg][8] = 0;
      }
      if (segments[seg][8] != -1) {
        // Falling steps use the shared fallIndex rather than this segment's own fall index; once
        // that index reaches the table length, the segment drops 8 pixels per tick.
        segments[seg][5] += Game.fallSteps[fallIndex];
        if (segments[seg][8] != Game.fallSteps.length) {
          segments[seg][8]++;
        } else {
          segments[seg][5] += 8;
        }
      }
      // On reaching the segment below, the segment snaps on top of it and stops falling. The
      // 1-pixel gap is kept only if that segment has height, not while it is flattened after
      // destruction.
      if (seg < 4 && segments[seg + 1][5] - segments[seg][5] < 1 + segments[seg][9]) {
        segments[seg][5] = (segments[seg + 1][5] - (segments[seg][9] + (segments[seg + 1][9] != 0 ? 1 : 0)));
        segments[seg][8] = -1;
      }
    }
  }

  /**
   * Physics step: gravity, tile collision, stuck detection and hit box refresh; stationary enemies
   * return at once, so their hit box stays as spawn set it.
   */
  private void moveAndCollide(int prevX) {
    if (stationary) {
      return;
    }
    if (!flying && !onGround && climbIndex < 0) {
      if (fallIndex != -1) {
        posY += Game.fallSteps[fallIndex];
        fallIndex++;
        if (fallIndex == Game.fallSteps.length) {
          fallIndex = -1;
        }
      } else {
        posY += 8;
      }
    }

    tileLeft = (posX + enemyStats[type][7]) / 16;
    tileRight = (posX + enemyStats[type][8]) / 16;

    // When the hit box spans three or more tiles, the column after tileLeft is also tested. For
    // columns 3 to 5 the middle tile is 4; for narrower boxes, mid repeats tileRight.
    int mid = tileRight;
    if (tileRight - tileLeft > 1) {
      mid = tileLeft + 1;
    }

    // tileRow is the row just below the sprite bottom. Leaving the 150-column, 20-row map kills
    // the enemy quietly, with no score and no drop.
    tileRow = (posY + currentSprite.height) / 16;
    if (tileLeft < 0 || tileRight >= 150 || tileRow >= 20 || tileRow < 0) {
      die(false, true);
    } else {
      if (flying) {
        // Flying enemies skip the floor test and only test walls, on the row at half the sprite
        // height.
        tileRow = (posY + (currentSprite.height >> 1)) / 16;
        int leftTile = game.tileMap[tileRow][tileLeft][2];
        int rightTile = game.tileMap[tileRow][tileRight][2];
        if ((posX < prevX && leftTile > 231) || (posX > prevX && rightTile > 231)) {
          posX = prevX;
        }
      } else {
        int leftTile = game.tileMap[tileRow][tileLeft][2];
        int rightTile = game.tileMap[tileRow][tileRight][2];
        int midTile = game.tileMap[tileRow][mid][2];
        // The enemy falls only when all three tiles under it are below 230 and it is not climbing.
        if (leftTile < 230 && rightTile < 230 && midTile < 230 && climbIndex < 0) {
          onGround = false;
        } else {
          if (!onGround && climbIndex < 0) {
            // Landing puts the sprite bottom on the top of tileRow, spawns a dust particle at each
            // hit box edge and resets the fall table.
            posY = tileRow * 16 - currentSprite.height;
            game.spawnParticle(2, posX + enemyStats[type][7] - game.miscSprites[20].width,
                posY + currentSprite.height - game.miscSprites[20].height, 0, 20, 0, 1, false);
            game.spawnParticle(2, posX + enemyStats[type][8],
                posY + currentSprite.height - game.miscSprites[20].height, 0, 20, 0, 0, false);
            fallIndex = 0;
            onGround = true;
          }
          // Standing on tile value 233 shifts the enemy one pixel left and 234 one pixel right,
          // before the wall test.
          if (leftTile == 233 || rightTile == 233) {
            posX--;
          } else if (leftTile == 234 || rightTile == 234) {
            posX++;
          }
          // Wall test on the row at half the sprite height; moving into a tile above 231 snaps
          // back to prevX.
          tileRow = (posY + (currentSprite.height >> 1)) / 16;
          int nextLeft = game.tileMap[tileRow][tileLeft][2];
          int nextRight = game.tileMap[tileRow][tileRight][2];
          if ((posX < prevX && nextLeft > 231) || (posX > prevX && nextRight > 231)) {
            posX = prevX;
          }
        }
      }

      // Types 0 and 20 are left out of stuck detection.
      if (type != 0 && type != 20 && prevX == posX) {
        stuckCounter++;
        if (stuckCounter > 10) {
          reverse();
          stuckCounter = 0;
        }
      } else {
        stuckCounter = 0;
      }
    }

    if (type == 10) {
      // Stores the collided base y for state 10 and raises the drawn position by the hover offset,
      // so collision runs at the base height.
      timer = posY;
      posY -= Game.hoverOffsets[counter];
    }

    boundLeft = posX + enemyStats[type][7];
    boundRight = posX + enemyStats[type][8];
    boundTop = posY + enemyStats[type][9];
    boundBottom = posY + currentSprite.height;
  }

  /**
   * Moves a steering enemy toward the centre of the current waypoint tile. The longer axis gets
   * full type speed, and the other axis gets its distance divided by the number of steps. Java
   * division truncates, so small offsets give 0. When step is 0 because the enemy is closer than
   * one step on the long axis, the other velocity keeps its previous value.
   */
  private void steerTowardTarget() {
    int wpX = waypoints[waypointIndex] * 16 + 8;
    int wpY = waypoints[waypointIndex + 1] * 16 + 8;
    int centerX = posX + (currentSprite.width >> 1);
    int dy = posY + (currentSprite.height >> 1) - wpY;
    int dx = centerX - wpX;
    int absDy = dy;
    if (absDy < 0) {
      absDy *= -1;
    }
    int absDx = dx;
    if (absDx < 0) {
      absDx *= -1;
    }
    // Example: speed 5, dx -100 and dy 30. The x axis is longer, so velX is 5; step is 20 after
    // the sign flip, and velX stays positive because the waypoint is to the right. velY is then
    // 30/20 negated, which is -1.
    if (absDy > absDx) {
      velY = enemyStats[type][0];
      int step = dy / velY;
      if (step != 0) {
        if (step < 0) {
          step *= -1;
        } else {
          velY *= -1;
        }
        velX = dx / step * -1;
      }
    } else {
      velX = enemyStats[type][0];
      int step = dx / velX;
      if (step != 0) {
        if (step < 0) {
          step *= -1;
        } else {
          velX *= -1;
        }
        velY = dy / step * -1;
      }
    }

    // slow down when close to the waypoint
    if (absDy < 32) {
      // Within 32 pixels on an axis, speed is scaled by distance/32 in percent but never drops
      // below magnitude 1. For example, velX 5 at 16 pixels gives a step of 50 and a velX of 2.
      int step = 100 * absDy / 32;
      int scaled = velY * step / 100;
      if (scaled == 0) {
        if (velY < 0) {
          velY = -1;
        } else {
          velY = 1;
        }
      } else {
        velY = scaled;
      }
    }
    if (absDx < 32) {
      int step = 100 * absDx / 32;
      int scaled = velX * step / 100;
      if (scaled == 0) {
        if (velX < 0) {
          velX = -1;
        } else {
          velX = 1;
        }
      } else {
        velX = scaled;
      }
    }

    posX += velX;
    posY += velY;

    int col = (posX + (currentSprite.width >> 1)) / 16;
    int row = (posY + (currentSprite.height >> 1)) / 16;
    // Reaching the waypoint's tile advances to the next pair. A draw above 700 instead jumps to a
    // random even index, and running off the end wraps to 0.
    if (col == waypoints[waypointIndex] && row == waypoints[waypointIndex + 1]) {
      waypointIndex += 2;
      int nextWp = ByteCodec.getInstance().nextInt(waypointCount >> 1) * 2;
      if (ByteCodec.getInstance().nextInt(1000) > 700) {
        waypointIndex = nextWp;
      } else if (waypointIndex >= waypointCount) {
        waypointIndex = 0;
      }
    }

    frame = currentSprite.nextFrame(frame, 1);
  }

  /**
   * Steps one tick horizontally and refreshes the tile columns ahead and behind. Here tileRow is
   * the row holding the sprite's bottom pixel, one row above the one moveAndCollide uses.
   */
  private void walk() {
    posX += velX;
    frame = currentSprite.nextFrame(frame, 1);
    tileLeft = (posX + enemyStats[type][7]) / 16;
    tileRight = (posX + enemyStats[type][8]) / 16;
    tileRow = (posY + currentSprite.height - 1) / 16;
    if (velX > 0) {
      tileCol = tileRight;
      tileColOther = tileLeft;
    } else {
      tileCol = tileLeft;
      tileColOther = tileRight;
    }
  }

  /**
   * Fills the first free bullet slot from this type's fireStats row. If all 10 slots are busy,
   * nothing fires and cooldown is unchanged.
   */
  private void fireBullet() {
    int idx = 0;
    while (idx < bullets.length) {
      if (bullets[idx][0] != 0) {
        idx++;
        continue;
      }
      if (type == 16) {
        // Type 16 fires from the segment stored in timer, with random vertical spread scaled by
        // the bullet height.
        bullets[idx][4] = segments[timer][4] + fireStats[type][(facing == 0 ? 7 : 6)];
        bullets[idx][5] = segments[timer][5] + fireStats[type][8]
            + ByteCodec.getInstance().nextSigned(bulletStats[fireStats[type][0]][2]);
      } else {
        bullets[idx][4] = posX + fireStats[type][(facing == 0 ? 7 : 6)];
        bullets[idx][5] = posY + fireStats[type][8];
      }
      // A muzzle outside the level stops without firing and without setting cooldown.
      if (bullets[idx][4] < 0 || bullets[idx][4] >= Game.levelWidth || bullets[idx][5] < 0
          || bullets[idx][5] >= Game.levelHeight) {
        break;
      }
      bullets[idx][0] = 1;
      bullets[idx][1] = fireStats[type][0];
      bullets[idx][2] = fireStats[type][1] * (facing == 0 ? 1 : -1);
      if (type == 20) {
        // Type 20 aims horizontally at the player's side of posX instead of using facing, because
        // that type keeps facing 0.
        bullets[idx][2] = fireStats[type][1] * (posX - game.playerX < 0 ? 1 : -1);
      }
      bullets[idx][3] = fireStats[type][2];
      bullets[idx][8] = fireStats[type][3];
      bullets[idx][9] = 0;
      // Bullets without an arc aim at the player now when flag bit 1 is set, and clear their
      // flags. Arc bullets keep their flags for updateBullets to use during and after the arc.
      if (bullets[idx][8] == -1) {
        if ((fireStats[type][4] & 1) == 1) {
          aimBullet(idx);
        }
        bullets[idx][10] = 0;
      } else {
        bullets[idx][10] = fireStats[type][4];
      }
      bullets[idx][6] = bulletStats[bullets[idx][1]][0];
      bullets[idx][7] = 0;
      cooldown = fireStats[type][5];
      if (fireStats[type][9] >= 0) {
        game.spawnParticle(2, posX + (facing == 0 ? fireStats[type][11] : fireStats[type][10]),
            posY + fireStats[type][12], 1, fireStats[type][9], 0, facing, false);
      }
      // Grows bulletCount to cover the new slot, so update and draw loops reach it.
      if (idx + 1 > bulletCount) {
        bulletCount = idx + 1;
      }
      break;
    }
  }

  /**
   * Maps a velocity to a sprite frame from 0 to 8: 0 straight up, 4 level and 8 straight down.
   * Frames 1 to 3 run from steep to shallow upward and 5 to 7 from shallow to steep downward. A
   * margin of 4 on dy squared minus dx squared gives near-diagonals frame 2 or 6. For example, dx
   * 6 and dy -2 give 4 - 36 = -32, which is frame 3. Horizontal direction comes from mirroring in
   * drawBullets.
   */
  private void setBulletDirection(int idx, int dx, int dy) {
    int dirCode = 0;
    if (dx == 0) {
      dirCode = dy < 0 ? 0 : 8;
    } else if (dy == 0) {
      dirCode = 4;
    } else {
      int difference = dy * dy - dx * dx;
      if (dy < 0) {
        if (difference > 4) {
          dirCode = 1;
        } else if (difference < -4) {
          dirCode = 3;
        } else {
          dirCode = 2;
        }
      } else if (difference > 4) {
        dirCode = 7;
      } else if (difference < -4) {
        dirCode = 5;
      } else {
        dirCode = 6;
      }
    }
    bullets[idx][7] = dirCode;
  }

  private void aimBullet(int idx) {
    // Targets the point 13 pixels right of and 16 below the player's position.
    int dx = bullets[idx][4] - (game.playerX + 13);
    int dy = bullets[idx][5] - (game.playerY + 16);
    // The bullet's speed is its faster axis: the scaled one may have dropped to 0.
    int speed = Math.max(Math.abs(bullets[idx][2]), Math.abs(bullets[idx][3]));
    if (dy > 0) {
      bullets[idx][3] *= -1;
    }
    int absDx = dx;
    if (absDx < 0) {
      absDx *= -1;
    }
    int absDy = dy;
    if (absDy < 0) {
      absDy *= -1;
    }
    // Uses the same long-axis scheme as steerTowardTarget. Example: speed 6, dx -60 and dy -20
    // give vx 6, step 10 and vy 2, moving right and down, which setBulletDirection turns into
    // frame 5.
    if (absDy > absDx) {
      bullets[idx][3] = speed;
      int step = dy / bullets[idx][3];
      if (step != 0) {
        if (step < 0) {
          step *= -1;
        } else {
          bullets[idx][3] *= -1;
        }
        bullets[idx][2] = dx / step * -1;
      }
    } else {
      bullets[idx][2] = speed;
      int step = dx / bullets[idx][2];
      if (step != 0) {
        if (step < 0) {
          step *= -1;
        } else {
          bullets[idx][2] *= -1;
        }
        bullets[idx][3] = dy / step * -1;
      }
    }
    setBulletDirection(idx, bullets[idx][2], bullets[idx][3]);
  }

  /**
   * Advances each live bullet, removes any that left the view, hit a wall or hit the player, and
   * shrinks bulletCount to just past the last slot that was live this tick.
   */
  public void updateBullets() {
    int count = 0;
    for (int idx = 0; idx < bulletCount; idx++) {
      if (bullets[idx][0] == 0) {
        continue;
      }
      if (bullets[idx][8] != -1) {
        // Past the arc's end, the step index keeps growing by 2 per tick; bullets with flag bit 1
        // re-aim and move each tick until it exceeds the arc length by 10, after which the bullet
        // goes straight.
        if (bullets[idx][9] >= bulletArcs[bullets[idx][8]].length) {
          if (bullets[idx][9] > bulletArcs[bullets[idx][8]].length + 10) {
            bullets[idx][8] = -1;
          }
          if ((bullets[idx][10] & 1) == 1) {
            aimBullet(idx);
            bullets[idx][4] += bullets[idx][2];
            bullets[idx][5] += bullets[idx][3];
          }
        } else {
          int stepX = bulletArcs[bullets[idx][8]][bullets[idx][9]];
          int stepY = bulletArcs[bullets[idx][8]][(bullets[idx][9] + 1)];
          // During the arc, x steps are mirrored by the sign of vx and vy is not used. Without
          // flag bit 2, the arc is dropped after this one step.
          bullets[idx][4] += (bullets[idx][2] > 0 ? stepX : -stepX);
          bullets[idx][5] += stepY;
          if ((bullets[idx][10] & 2) == 2) {
            setBulletDirection(idx, stepX, stepY);
          } else {
            bullets[idx][8] = -1;
          }
        }
        bullets[idx][9] += 2;
      } else {
        bullets[idx][4] += bullets[idx][2];
        bullets[idx][5] += bullets[idx][3];
        // Kind 5 bullets leave a trail particle behind their back edge each straight tick, with
        // small random jitter.
        if (bullets[idx][1] == 5) {
          game.spawnParticle(2, bullets[idx][4]
              + (bullets[idx][2] >= 0 ? -7 : bulletStats[bullets[idx][1]][1])
              + ByteCodec.getInstance().nextSigned(2),
              bullets[idx][5]
                  + ((bulletStats[bullets[idx][1]][2] >> 1) - 3)
                  + ByteCodec.getInstance().nextSigned(3),
              0, 102, (bullets[idx][2] > 0 ? 1 : -1) * 3, 0, false);
        }
      }

      // Bullets with direction frames keep the frame setBulletDirection chose; the others loop
      // their animation.
      if ((bullets[idx][10] & 2) != 2) {
        bullets[idx][7] = game.miscSprites[bullets[idx][6]].nextFrame(bullets[idx][7], 1);
      }
      int left = bullets[idx][4];
      int right = bullets[idx][4] + bulletStats[bullets[idx][1]][1];
      int top = bullets[idx][5];
      int bottom = bullets[idx][5] + bulletStats[bullets[idx][1]][2];
      int midY = bullets[idx][5] + (bulletStats[bullets[idx][1]][2] >> 1);
      boolean blocked = false;

      // Leaving the level horizontally or moving beyond viewRange of playerX removes the bullet
      // without an impact.
      if ((right < 0 || left > Game.levelWidth)
          || (right < game.playerX - game.viewRange || left > game.playerX + game.viewRange)) {
        bullets[idx][0] = 0;
        blocked = true;
      } else {
        // Tests the tile under the leading edge at mid-height, so a wall removes the bullet and
        // spawns an impact.
        int probe = (bullets[idx][2] > 0) ? right : left;
        int tileX = probe / 16;
        int tileY = midY / 16;
        if (tileY >= 0 && tileY < 20 && tileX >= 0 && tileX < 150 && game.tileMap[tileY][tileX][2] > 231) {
          bullets[idx][0] = 0;
        }

        // A player hit is skipped while playerState is 12. Otherwise the bullet deals its kind's
        // amount, pushes the player by its horizontal speed and is removed with an impact.
        if (game.playerState != 12 && left < game.playerRight && right > game.playerLeft && top < game.playerBottom
            && bottom > game.playerTop) {
          game.hurtPlayer(true, bullets[idx][4] + (bulletStats[bullets[idx][1]][1] >> 1) - bullets[idx][2] / 2,
              bulletStats[bullets[idx][1]][3]);
          bullets[idx][0] = 0;
          game.knockPlayer(top + (bottom - top >> 1), bullets[idx][2]);
        }

        if (bullets[idx][0] == 0 && !blocked) {
          game.spawnImpact(bulletStats[bullets[idx][1]][5], probe, midY, bullets[idx][2]);
        }
      }

      count = idx + 1;
    }
    bulletCount = count;
  }

  /**
   * Tests a weapon box against this enemy and applies damage and knockback. hitMode 1 takes damage
   * from computeDamage using both centres and the box width; other modes deal the fixed
   * weaponStats column 6 amount unless weaponType is 2, which still counts as a hit. Returns
   * whether anything was hit.
   */
  public boolean checkHit(int hitLeft, int hitRight, int hitTop, int hitBottom, int weaponType, int hitMode,
      int knockDir, boolean quiet) {
    boolean hit = false;

    // Type 1 cannot be hit while in state 0.
    if (!active || (type == 1 && state == 0)) {
      return false;
    }

    if (type == 16) {
      boolean headHit = false;
      // For type 16, each segment's box is tested in turn by loading it into the bound fields;
      // they stay on the last segment until moveAndCollide rebuilds them.
      for (int segIdx = 0; segIdx < 5; segIdx++) {
        boundLeft = segments[segIdx][4] + enemyStats[type][7];
        boundRight = segments[segIdx][4] + enemyStats[type][8];
        boundTop = segments[segIdx][5] + enemyStats[type][9];
        boundBottom = segments[segIdx][5] + currentSprite.height;
        int dmg = 0;
        if (hitLeft < boundRight && hitRight > boundLeft && hitTop < boundBottom && hitBottom > boundTop) {
          hit = true;
          if (hitMode == 1) {
            int segCenterX = segments[segIdx][4] + (currentSprite.width >> 1);
            int hitCenterX = hitLeft + (hitRight - hitLeft >> 1);
            dmg = game.computeDamage(segCenterX, segments[segIdx][5] + (currentSprite.height >> 1), hitCenterX,
                hitTop + (hitBottom - hitTop >> 1), weaponType, hitRight - hitLeft);
            // Pushes the segment away from the hit centre. With the segment centre left of the
            // hit, the offset is (-8 + offset)*2, decaying in updateSegments.
            int offset = (hitCenterX - segCenterX) / 2;
            if (segCenterX < hitCenterX) {
              segments[segIdx][7] = (-8 + offset) * 2;
            } else {
              segments[segIdx][7] = (8 + offset) * 2;
            }
          } else if (weaponType != 2) {
            dmg = Game.weaponStats[weaponType][6];
            segments[segIdx][7] = knockDir;
          }
          if (segments[segIdx][0] == 0) {
            segments[segIdx][1] -= dmg;
          }
          // Head hits go to health. The head's frame shows the damage: 3 - health/750 gives 0 at
          // 2999, 1 at 1500 and 3 at 700.
          if (segIdx == 0) {
            if (!headHit) {
              headHit = true;
              takeDamage(dmg, quiet);
              segments[segIdx][3] = 3 - health / 750;
            }
          } else if (segments[segIdx][1] < 0 && segments[segIdx][0] == 0) {
            segments[segIdx][5] += 1 + currentSprite.height;
            segments[segIdx][9] = 0;
            segments[segIdx][0] = 60;
          }
        }
      }
      if (hit) {
        setEffect((currentSprite.width >> 1) + (currentSprite.width >> 2) * (knockDir > 0 ? -1 : 1),
            hitTop + (hitBottom - hitTop >> 1) - posY,
            knockDir);
      }
      return hit;
    }
    if (hit || (hitLeft < boundRight && hitRight > boundLeft && hitTop < boundBottom && hitBottom > boundTop)) {
      if (hitMode == 1) {
        int centerX = posX + (currentSprite.width >> 1);
        int hitCenterX = hitLeft + (hitRight - hitLeft >> 1);
        takeDamage(
            game.computeDamage(centerX, posY + (currentSprite.height >> 1), hitCenterX,
                hitTop + (hitBottom - hitTop >> 1), weaponType, hitRight - hitLeft),
            quiet);
        if (active) {
          // Knockback pushes away from the hit centre at 10 pixels, adjusted by the centre gap
          // over 11. Example: centre 100 and hit centre 122 give step 2 and knockback -8.
          int kbStep = (hitCenterX - centerX) / 11;
          if (centerX < hitCenterX) {
            knockback = -10 + kbStep;
          } else {
            knockback = 10 + kbStep;
          }
        }
      } else if (weaponType != 2) {
        // Larger boxes resist more: area over ten times the damage. For example, a 20 by 30 box
        // hit for 6 gives 600/60 = 10, and knockDir 8 then adds 4 - 10 = -6.
        int resistance = (boundRight - boundLeft) * (boundBottom - boundTop) / (Game.weaponStats[weaponType][6] * 10);
        if (knockDir < 0) {
          resistance *= -1;
        }
        knockback += (knockDir >> 1) - resistance;
        takeDamage(Game.weaponStats[weaponType][6], quiet);
      }
      hit = true;
    }
    // Non-segment enemies show the hit flash only when enemyStats column 12 is 1.
    if (hit && enemyStats[type][12] == 1) {
      setEffect((currentSprite.width >> 1) + (currentSprite.width >> 2) * (knockDir > 0 ? -1 : 1),
          hitTop + (hitBottom - hitTop >> 1) - posY,
          knockDir);
    }
    return hit;
  }

  /**
   * Chooses one of two flash sprites at random. Offsets are relative to the enemy, shifted left by
   * the sprite width when mirrored, and raised 13 pixels for sprite 47.
   */
  private void setEffect(int effectX, int effectY, int dir) {
    this.effectX = effectX;
    this.effectY = effectY;
    effectSprite = game.miscSprites[ByteCodec.getInstance().nextInt(1000) > 500 ? 47 : 48];
    effectFrame = 0;
    effectDir = (dir < 0 ? 0 : 1);
    if (effectDir > 0) {
      this.effectX -= effectSprite.width;
    }
    if (effectSprite == game.miscSprites[47]) {
      this.effectY -= 13;
    }
  }

  private void takeDamage(int amount, boolean quiet) {
    health -= amount;
    if (health <= 0) {
      die(true, quiet);
    }
    // After damage, a non-boss, or boss type 6, moving away from the player turns toward them;
    // this runs even if the hit just killed it.
    int side = (posX > game.playerX ? 1 : 0);
    if ((side == 0 && velX < 0 || side == 1 && velX > 0) && (!isBoss || type == 6)) {
      reverse();
    }
  }

  /**
   * Deactivates the enemy and spawns its death effects. Only non-boss deaths may leave a pickup
   * tile, and only a kill by the player (killed) that is not quiet gives score.
   */
  public void die(boolean killed, boolean quiet) {
    // Centre of the sprite, used for effects, drops and the score popup.
    int cx = posX + (currentSprite.width >> 1);
    int cy = posY + (currentSprite.height >> 1);
    active = false;

    if (explodesOnDeath) {
      game.spawnExplosion(3, cx, cy, false);
    }

    game.spawnImpact(enemyStats[type][10], cx, cy, 0);

    if (isBoss) {
      game.bossDefeated = true;
      game.bossDefeatTimer = 0;
    } else {
      // A non-quiet, non-boss death drops a pickup half the time, if the scan below finds room.
      if (!quiet && ByteCodec.getInstance().nextInt(1000) >= 500) {
        int tileX = cx / 16;
        int tileY = cy / 16;
        int count = 0;
        int groundRow = 0;
        // count the empty tiles below the enemy down to the ground; with no ground (groundRow 0)
        // nothing drops
        if (tileY > 1) {
          for (int row = tileY - 2; row < 20; row++) {
            if (game.tileMap[row][tileX][2] < 231 && game.tileMap[row][tileX][2] != 0) {
              count = 0;
              break;
            }
            if (game.tileMap[row][tileX][2] > 230) {
              groundRow = row - 1;
              break;
            }
            count++;
          }
        }
        // The drop needs more than one empty row above the ground, rows inside the map, and zero
        // in field 1 of up to three tiles above the ground row. It then writes field 2 of the
        // enemy's own tile and the variant times 32 into the tile above.
        if (count > 1 && groundRow > 0 && tileY > 0 && tileY < 19 && tileX >= 0 && tileX < 150
            && game.tileMap[groundRow - 1][tileX][1] == 0
            && (tileY < 2 || game.tileMap[groundRow - 2][tileX][1] == 0)
            && (tileY < 3 || game.tileMap[groundRow - 3][tileX][1] == 0)) {
          int variant = 0;
          if (ByteCodec.getInstance().nextInt(1000) > 500) {
            variant = ByteCodec.getInstance().nextInt(4);
            game.tileMap[tileY][tileX][2] = 209;
          } else {
            variant = ByteCodec.getInstance().nextInt(3);
            if (ByteCodec.getInstance().nextInt(1000) > 900) {
              variant = 4;
            }
            game.tileMap[tileY][tileX][2] = 204 + variant;
          }
          game.tileMap[tileY - 1][tileX][2] = variant * 32;
        }
      }
    }
    if (killed) {
      if (!quiet) {
        game.addScore(cx, posY, enemyStats[type][11]);
        game.killCount++;
      }
    }
  }

  /**
   * Draws the enemy at camera-relative positions. Type 16 draws only its segments, and type 21
   * adds its extended body and tail; every type but 16 then draws the main sprite and bullets when
   * on screen, and then a health bar or shield.
   */
  public void draw() {
    if (type == 16) {
      for (int seg = 0; seg < 5; seg++) {
        if (seg == 0) {
          game.enemySprites[enemyStats[type][4]].draw(game.graphics, segments[seg][4] - game.cameraX,
              segments[seg][5] - game.cameraY, segments[seg][3], 0, -1);
          game.drawHealthBar(segments[seg][4] + (game.enemySprites[enemyStats[type][4]].width >> 1),
              segments[seg][5], health, enemyStats[type][1]);
        } else if (segments[seg][0] == 0) {
          currentSprite.draw(game.graphics, segments[seg][4] - game.cameraX, segments[seg][5] - game.cameraY,
              segments[seg][3], 0, -1);
        } else if (segments[seg][0] <= currentSprite.height) {
          int sx = segments[seg][4] - game.cameraX;
          int sxEnd = sx + currentSprite.width;
          int sy = segments[seg][5] - game.cameraY;
          int half = segments[seg][9] >> 1;
          int part = segments[seg][9] - half;
          Sprite.setClip(1, sx, sy, sxEnd, part);
          currentSprite.draw(game.graphics, sx, sy, segments[seg][3], 0, 1);
          int sy2 = sy + part;
          Sprite.setClip(1, sx, sy2, sxEnd, half);
          currentSprite.draw(game.graphics, sx, sy2 + half - currentSprite.height, segments[seg][3], 0, 1);
        }
      }
      return;
    }

    if (type == 21) {
      // The body is pushed forward by the phase-driven counter, and one tail piece per remaining
      // shot is drawn 4 pixels apart.
      int bx = posX + (facing == 0 ? counter : -counter);
      game.enemySprites[1].draw(game.graphics, bx - game.cameraX, posY - game.cameraY, 0, facing, -1);
      int tailX = bx + (facing == 0 ? 19 : 21);
      for (int k = 0; k < subState; k++) {
        game.miscSprites[38].draw(game.graphics, tailX - game.cameraX - 6, posY + 8 - game.cameraY, 0, 0, -1);
        tailX += (facing == 0 ? 4 : -4);
      }
    }

    if (type != 16 && posX < game.cameraRight && posX + currentSprite.width > game.cameraX
        && posY < game.cameraBottom && boundBottom > game.cameraY) {
      currentSprite.draw(game.graphics, posX - game.cameraX, posY - game.cameraY, frame, facing, -1);
      drawBullets();
    }

    if (type == 21) {
      if (health > 3000) {
        // Above 3000 health, type 21 shows a shield frame instead of a bar. (health-3001)/500 maps
        // 4500 to frame 0, 4000 to frame 1 and 3500 to frame 2.
        int shieldFrame = 2 - (health - 3001) / 500;
        game.enemySprites[0].draw(game.graphics, posX - game.cameraX - 9, posY - game.cameraY - 6, shieldFrame, 0, -1);
      } else {
        game.drawHealthBar(posX + (currentSprite.width >> 1), posY, health, 3000);
      }
    } else {
      game.drawHealthBar(posX + (currentSprite.width >> 1), posY, health, enemyStats[type][1]);
    }
  }

  /**
   * Draws this enemy plus its hit flash. Bosses go through draw(), while others show only their
   * sprite. The flash advances one frame per call and clears once it wraps to frame 0.
   */
  public void drawWithEffect() {
    if (!active) {
      return;
    }
    if (isBoss) {
      draw();
    } else if (posX < game.cameraRight && posX + currentSprite.width > game.cameraX && posY < game.cameraBottom
        && boundBottom > game.cameraY) {
      currentSprite.draw(game.graphics, posX - game.cameraX, posY - game.cameraY, frame, facing, -1);
    }
    if (effectSprite != null) {
      effectSprite.draw(game.graphics, posX + effectX - game.cameraX, posY - game.cameraY + effectY, effectFrame,
          effectDir, -1);
      effectFrame = effectSprite.nextFrame(effectFrame, 1);
      if (effectFrame == 0) {
        effectSprite = null;
      }
    }
  }

  public void drawBullets() {
    for (int idx = 0; idx < bulletCount; idx++) {
      if (bullets[idx][0] != 0) {
        // Mirrors any bullet whose horizontal speed is zero or negative.
        game.miscSprites[bullets[idx][6]].draw(game.graphics, bullets[idx][4] - game.cameraX,
            bullets[idx][5] - game.cameraY, bullets[idx][7], bullets[idx][2] > 0 ? 0 : 1, -1);
      }
    }
  }

  /**
   * Flips direction. Types other than 20 also step one tick the new way and flip facing; type 20
   * keeps its facing and stride position.
   */
  private void reverse() {
    velX *= -1;
    if (type != 20) {
      posX += velX;
      facing = (facing == 0 ? 1 : 0);
    }
  }
}

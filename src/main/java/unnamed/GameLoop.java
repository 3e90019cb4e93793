/*
 * Runs the game's main thread. run() waits for the screen size, fills the resource paths, then
 * repeats a tick of at least 50 ms that dispatches on the current state through updateState.
 * changeState does the entry work for a new state, records it and clears the pending codec input
 * so a key press does not carry over. Loading steps through resource slots until initGameScreen
 * builds the text-entry layout, chooses the first menu and enters state 2. The play, text-entry,
 * level-start and wait-end hooks are empty here and are meant to be overridden. After the loop
 * ends the application either exits through ExitHandler with exitCode or is destroyed.
 */
package unnamed;

import com.trantorgames.Kybernator;

import javax.microedition.lcdui.Graphics;

public class GameLoop extends GameBase implements Runnable {
    public void changeState(int state) {
        // Redraw by default; states 1 and 2, and a successful picture load in state 10, clear it
        // again below.
        this.redraw = true;
        switch (state) {
            case 1:
                // Starts loading the slot at loadIndex; updateLoading then polls codec.isReady
                // each tick.
                ByteCodec.getInstance().load(this.resourcePaths[this.loadIndex], this.resourceSizes[this.loadIndex]);
                this.redraw = false;
                break;
            case 2:
                this.redraw = false;
                this.menu.done = true;
                break;
            case 3:
                enterPlay(Game.getInstance().soundAllowed);
                break;
            case 5:
                this.board.refresh();
                // Finishing the last level credits 10000 gold and returns early. The state and
                // codec input are therefore left unchanged here, and openScreen takes over.
                if (this.level + 1 == 20) {
                    this.saves.addGold(10000);
                    Game.getInstance().openScreen(22, 0, 0);
                    return;
                } else if ((this.level + 1) % 5 == 0) {
                    Game.getInstance().pendingCoins = 0;
                    Game.getInstance().coins = 5000;
                    this.saves.addGold(Game.getInstance().coins);
                    ByteCodec.getInstance().show(this.scoreBuffer, Game.getInstance().coins, 0, 6);
                    this.texts[19].delete(0, this.texts[19].length());
                    this.texts[19].append(this.texts[20]);
                    this.texts[19].append(this.texts[30 + this.stage + 1]);
                    this.texts[19].append("\n\n");
                    this.texts[19].append(this.texts[18]);
                    this.texts[19].append(this.scoreBuffer);
                    state = 2;
                    this.menu.setPage(16);
                    break;
                }
                // Other levels credit all the gold at once, then show coins counting up from 0.
                // For example, pendingCoins 3 credits 300 gold, and state 5 then shows 100, 200,
                // 300 over three ticks.
                this.saves.addGold(Game.getInstance().pendingCoins * 100);
                Game.getInstance().coins = 0;
                Game.getInstance().refreshHud();
                this.menu.setPage(16);
                break;
            case 6:
                this.texts[104] = this.codeA;
                this.texts[117].setLength(0);
                this.textScroll = 0;
                this.cursorX = 0;
                this.menu.setPage(22);
                break;
            case 7:
                this.phase = -1;
                // At the 50 ms minimum tick, 500 ticks is at least 25 seconds.
                this.delayTicks = 500;
                break;
            case 10:
                try {
                    // Releases the previous picture before the next one is loaded.
                    this.image = null;
                    System.gc();
                    this.image = Picture.load(new StringBuffer().append(this.baseUrl).append(iconPaths[this.bgIndex]).toString());
                    this.lastLoadTime = System.currentTimeMillis();
                    this.redraw = false;
                    break;
                } catch (Exception e) {
                    this.image = null;
                    // Backdates the load time so state 10 moves on at the next tick instead of
                    // waiting 1500 ms.
                    this.lastLoadTime = System.currentTimeMillis() - 1500;
                    break;
                }
        }
        // Set only after the entry work, so that work still sees the previous state; the early
        // return for the last level skips this and the input reset.
        this.state = state;
        this.codec.input = 0;
        this.codec.lastInput = 0;
    }
    
    protected void updateState() {
        // Polls input before the state runs, so every handler sees this tick's keys.
        ByteCodec.getInstance().tick();
        switch (this.state) {
            case 1:
                updateLoading();
                return;
            case 2:
                this.menu.update();
                return;
            case 3:
                updatePlay(Game.getInstance().soundAllowed);
                return;
            case 4:
                startLevel();
                return;
            case 5:
                // Moves 100 coins from pending to shown per tick until pendingCoins reaches 0.
                if (Game.getInstance().pendingCoins != 0) {
                    Game.getInstance().coins += 100;
                    Game.getInstance().pendingCoins--;
                    Game.getInstance().refreshHud();
                }
                this.menu.update();
                return;
            case 6:
                updateTextEntry();
                this.menu.update();
                return;
            case 7:
                this.redraw = true;
                // Post-decrement, so a countdown of 500 ends on the 501st tick. Setting phase 1
                // then switches to stateAfterWait in the same tick.
                if (this.delayTicks-- <= 0) {
                    this.phase = 1;
                    this.session.resetState = 0;
                }
                if (this.phase == 1) {
                    changeState(this.stateAfterWait);
                    onWaitDone();
                }
                if (this.phase == 0) {
                    changeState(this.stateAfterWait);
                    onWaitDone();
                    return;
                }
                return;
            case 10:
                // With one icon path: changeState(10) shows iconPaths[0]. 1.5 s later bgIndex
                // becomes 1 and "/t.png" is shown. After another 1.5 s bgIndex becomes 2, past the
                // end, and loading starts.
                if (System.currentTimeMillis() - this.lastLoadTime > 1500) {
                    this.bgIndex++;
                    if (this.bgIndex == iconPaths.length) {
                        this.image = null;
                        System.gc();
                        this.lastLoadTime = System.currentTimeMillis();
                        this.redraw = true;
                        try {
                            this.image = Picture.load(new StringBuffer().append(this.baseUrl).append("/t.png").toString());
                            return;
                        } catch (Exception e) {
                            this.image = null;
                            // As in changeState(10): a picture that failed to load is not waited for.
                            this.lastLoadTime -= 1500;
                            return;
                        }
                    } else if (this.bgIndex > iconPaths.length) {
                        changeState(1);
                        return;
                    } else {
                        changeState(10);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    protected void updateLoading() {
        // Called each tick in state 1. Nothing happens until the codec reports the current slot is
        // ready.
        this.loaded = this.codec.isReady();
        if (this.loaded) {
            // Loads slots 2 to 6 one after another. Only when slot 6 is ready does the game screen
            // get built.
            if (this.loadIndex < 6) {
                this.loadIndex++;
                this.codec.load(this.resourcePaths[this.loadIndex], this.resourceSizes[this.loadIndex]);
                return;
            }
            this.texts = this.textBanks[this.bankIndex];
            initGameScreen();
        }
    }
    
    private void initGameScreen() {
        this.spriteData = this.resourceData[0];
        this.tileData = this.resourceData[1];
        System.gc();
        // Two button rows of eight entries; null marks a position without a button.
        this.buttonRows = new Sprite[][]{new Sprite[]{this.sprites[40], this.sprites[41], this.sprites[42], this.sprites[43], this.sprites[45], null, this.sprites[44], null}, new Sprite[]{this.sprites[40], this.sprites[41], this.sprites[42], this.sprites[43], this.sprites[45], null, null, null}};
        this.cursorSprites = new Sprite[]{this.sprites[66], this.sprites[66]};
        for (int i = 0; i < this.animTable.length; i++) {
            this.animIndex[i][0] = this.animTable[i][0];
        }
        this.newProfile = this.saves.loadProfile(null);
        this.rowCount = (upperChars.length() / 6) + (upperChars.length() % 6 == 0 ? 0 : 1);
        // Cell width is twice the measured cursor sprite width; rows sit 2 pixels closer than
        // columns.
        this.cellW = this.cursorSprites[0].measure(6, 45) * 2;
        this.cellH = this.cellW - 2;
        // Six columns span five cell steps plus the width of the last button sprite; the height
        // uses rowCount - 1 steps the same way.
        int panelWidth = (5 * this.cellW) + this.sprites[43].width;
        int panelHeight = ((this.rowCount - 1) * this.cellH) + this.sprites[43].height;
        // Centres the grid by halving the spare space with a shift; a grid wider than the screen
        // gives a negative offset.
        this.boardX = (this.screenWidth - panelWidth) >> 1;
        this.boardY = (this.screenHeight - panelHeight) >> 1;
        // The frame extends one cell beyond the grid on each side. Its top is moved up a further
        // half cell to make room for the status line.
        this.screenLayout[6] = this.boardX - this.cellW;
        this.screenLayout[7] = (this.boardY - this.cellH) - (this.cellH / 2);
        this.screenLayout[8] = panelWidth + (this.cellW * 2);
        this.screenLayout[9] = panelHeight + (this.cellH * 2);
        // Places the status line halfway into the band of 1.5 cells above the grid, then 3 pixels
        // lower.
        this.statusY = this.boardY - (this.cellH + (this.cellH / 2)) / 2;
        this.statusY = this.statusY + 3;
        this.buttonDefs = new int[][]{new int[]{6, 5, 7, 7, 7, 4, 4, 9, 0, 3, -1, -2}, new int[]{6, 5, 7, 7, 7, 4, 4, 9, 0, 0, -1, -2}};
        int bank = 0;
        // Entries 114 and 115 of every bank get their own copies of the session user id and token.
        while (bank < this.textBanks.length) {
            for (int col = 0; col < this.stages.length; col++) {
                this.textBanks[bank][114] = new StringBuffer(this.session.userId);
                this.textBanks[bank][115] = new StringBuffer(this.session.token);
            }
            bank++;
        }
        // A non-default user is marked for saving and flags[6] is cleared.
        if (!this.session.userId.endsWith("DEFAULTUSER")) {
            this.session.needsSave = true;
            this.flags[6] = 0;
        }
        this.menu = new Menu(1, this);
        this.level = 0;
        ByteCodec.getInstance().show(this.texts[21], this.stages[0] + 1, 0, 0);
        // Kept when the application property cannot be read; the exception is ignored.
        String version = "1.0.0";
        try {
            version = Kybernator.getInstance().getAppProperty("MIDlet-Version");
        } catch (Exception e) {
        }
        bank = 0;
        while (bank < this.textBanks.length) {
            // Appends the version to text 6 of every bank.
            this.textBanks[bank][6].append(version);
            bank++;
        }
        // A new profile opens menu 25. A loaded profile sets the board to level 0, opens menu 2
        // and changes actorTable row 25.
        if (this.newProfile) {
            this.menu = new Menu(25, this);
        } else {
            this.board.setLevel(0, -1);
            this.menu = new Menu(2, this);
            this.actorTable[25][6] = 1;
            this.actorTable[25][7] = 3;
        }
        changeState(2);
        this.codec.input = 0;
        this.codec.lastInput = 0;
    }
    
    public void setPanelData(int type, int valueA, int valueB, boolean hasCard) {
        // Fills actorTable row 23 for the panel shown on menu page 23. With a card, column 9
        // points at cardTable row 26, which receives the same two values.
        this.actorTable[23][0] = type;
        this.actorTable[23][6] = valueA;
        this.actorTable[23][7] = valueB;
        if (hasCard) {
            this.actorTable[23][9] = 26;
            this.actorTable[23][4] = -1;
            this.cardTable[26][1] = valueA;
            this.cardTable[26][2] = valueB;
        } else {
            this.actorTable[23][9] = -1;
            this.actorTable[23][4] = -13;
        }
        this.menu.setPage(23);
        changeState(2);
    }
    
    public void run() {
        // Waits up to 10001 yields for the screen size to be known. On timeout, it sets sizeKnown
        // itself and calls sizeChanged(-1, -1).
        for (int spinCount = 10000; !this.sizeKnown; spinCount--) {
            Thread.yield();
            if (spinCount < 0) {
                this.sizeKnown = true;
                this.renderer.sizeChanged(-1, -1);
            }
        }
        // Runs only once the size is known, so initLayout works with the real screen size.
        loadResourcePaths();
        // loadIndex is 1 after initManagers, so the splash pictures are shown first.
        if (this.loadIndex == 1) {
            changeState(10);
        } else {
            this.tickEnabled = true;
        }
        this.running = true;
        while (this.running) {
            long tickStart = System.currentTimeMillis();
            if (this.tickEnabled) {
                // Cleared for the length of the tick and set again afterwards.
                this.tickEnabled = false;
                // Renderer mode 0 runs the normal state update; any other mode only polls input.
                if (this.renderer.mode == 0) {
                    updateState();
                } else {
                    this.codec.tick();
                    // Either soft key ends the loop while the renderer is not in mode 0.
                    if ((this.codec.input & KeyState.SOFT_RIGHT) == 0) {
                        if ((this.codec.input & KeyState.SOFT_LEFT) != 0) {
                            this.running = false;
                        }
                    } else {
                        this.running = false;
                    }
                }
                this.tickEnabled = true;
                this.renderer.flush();
                long now = System.currentTimeMillis();
                // Pads each tick to at least 50 ms: a 20 ms tick sleeps 30 ms, while a tick of 50
                // ms or more only yields. This caps the loop at about 20 ticks per second.
                if (now - tickStart < 50) {
                    try {
                        Thread.sleep(50 - (now - tickStart));
                    } catch (Exception e) {
                    }
                } else {
                    Thread.yield();
                }
            } else {
                Thread.yield();
            }
        }
        // A non-zero exitCode stops further ticks and hands the code to ExitHandler; otherwise the
        // application is destroyed directly.
        if (this.exitCode != 0) {
            this.tickEnabled = false;
            new ExitHandler(Kybernator.getInstance()).exit(this.exitCode);
        } else {
            Kybernator.getInstance().destroyApp(false);
        }
    }

    public void paint(Graphics gr) {

    }

    public void loadResourcePaths() {
        // Calls the base method, which also recomputes the layout through initLayout.
        super.loadResourcePaths();
    }

    /**
     * Entry work for state 3; changeState passes the current sound permission from Game.
     */
    protected void enterPlay(boolean soundAllowed) {

    }

    protected void updateTextEntry() {

    }

    /**
     * Called every tick in state 3 with the current sound permission from Game.
     */
    protected void updatePlay(boolean soundAllowed) {

    }

    /**
     * Called every tick in state 4.
     */
    protected void startLevel() {

    }

    protected void onExit() {

    }

    /**
     * Does nothing here and reports success.
     */
    public boolean openScreen(int screen, int valueA, int valueB) {
        return true;
    }

    /**
     * Called after state 7 has switched to stateAfterWait.
     */
    public void onWaitDone() {

    }

    public void onMenuShow(Menu previousMenu, KeyState keys) {
    }

    public void onMenuHide(Menu nextMenu, KeyState keys) {
    }
}

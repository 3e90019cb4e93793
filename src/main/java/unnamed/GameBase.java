/*
 * Holds the shared configuration and mutable state of the game: screen geometry, constant lookup
 * tables, sprite and enemy arrays, resource paths with their loaded bytes, text banks, and
 * references to the menu, session and managers. GameLoop extends this class and reads and writes
 * these fields directly. Field initializers that use screenWidth and screenHeight run once, with
 * the default 128x160 size, when the object is built. loadResourcePaths fills the path slots and
 * then calls initLayout, which recomputes the panel, tile-grid and HUD positions from whatever
 * size is set by then. initManagers fetches the singleton helpers and leaves loadIndex at 1, which
 * run() later uses to start with the splash pictures.
 */
package unnamed;

public class GameBase {
    public int screenWidth = 128;
    public int screenHeight = 160;
    /**
     * Set by initLayout to the number of 16-pixel tiles needed to cover the screen, including a
     * partly visible tile at each edge.
     */
    public static int tileCols;
    public static int tileRows;
    public static int levelWidth = 2400;
    public static int levelHeight = 320;
    /**
     * Evaluated once at construction with the default size: 128 - 24 - 27 = 77; hudY below is 80 +
     * 26 - 16 = 90.
     */
    public int hudX = this.screenWidth - 24 - 27;
    public int hudY = (this.screenHeight / 2) + (this.screenHeight / 6) - 16;
    public int panelY = this.screenHeight;
    /**
     * initLayout sets this to 25; statusHeight stays 0 in the code here.
     */
    public static int footerHeight = 0;
    public static int statusHeight = 0;
    public static final int[] palette = {0, 14939391, 15710, 0};
    public static int[] waveA = {0, -6, -10, -12, -14, -15, -16, -16, -15, -14, -12, -10, -6};
    public static int[] waveB = {0, 0, -12, -9, -6, -3, -2, -1, 0, 1, 2, 3, 5, 8, 10};
    public static int[] pathX = {2, 2, 2, -2, -2, -4, -6, -8, -8, -10, -9, -9, -8, -6, -4, -2, -1, -1, 0, 1, 1, 2, 4, 8, 8};
    public static int[] stepTable = {0, 0, 1, 1, 2, 2};
    public static int[] thresholds = {1, 3, 6, 10};
    public static int[] offsetsA = {-12, -10, -8, -5, -3, -2, -1, 0, 1, 2, 3, 5, 8, 10, 12};
    public static int[] offsetsB = {-16, -14, -12, -10, -8, -6, -4, -2, -2, -1, -1, 0, 1, 2, 3, 5, 8, 11, 15};
    public static int[] offsetsC = {0, -9, -7, -5, -1, 0, 1, 2, 4, 6, 8, 11, 16};
    public static final int[] tileWidths = {12, 12, 12, 12};
    public static int[] hoverOffsets = {2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2};
    public static int[] bobOffsetsB = {2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};
    /**
     * With the default size: buttonX = 89, buttonY = 139 and menuX = 58 + (13 / 2) = 64.
     * initLayout does not recompute these three.
     */
    public int buttonX = this.screenWidth - 39;
    public int buttonY = (this.screenHeight - 5) - 16;
    public int menuX = 58 + (((this.buttonX - 58) - 18) / 2);
    public static int[][] weaponStats = {new int[]{0, 8, 15, 8, 12, 5, 80, 150}, new int[]{0, 13, 6, 8, 12, 5, 60, 150}, new int[]{0, 10, 20, 9, 13, 4, 500, 10}, new int[]{0, 4, 21, 10, 6, 6, 300, 15}};
    public static int[] jumpOffsets = {-10, -10, -15, -15, -5, -5, -5, -15, -15, -5};
    public static int[] fallOffsets = {-10, -10, -20, -10, 0, -10, -10, -10, -10, 0, -20, -20, 0, 0, 0, -20, -20, 0};
    public static int[] arcOffsets = {0, 1, 2, 4, 8, 12, 16, 16, 12, 8, 4, 2, 1, 0};
    public int[] frameMap = {0, 0, 0, 1, 2, 0, 0, 0, 1, 2, 0, 0, 0, 1, 2, 3, 3, 1, 3, 4};
    public int[][] colorSets = {new int[]{3355443, 16777215, 255, 10066278, 13421670, 1}, new int[]{3355443, 16777215, -1, 10066278, 13421670, 1}, new int[]{-1, 16777215, -1, 10066278, 13421670, 1}};
    public int frameDelay = 1500;
    public int frameCounter;
    /**
     * Six-digit buffer that changeState(5) writes the coin reward into before appending it to
     * texts[19].
     */
    public StringBuffer scoreBuffer = new StringBuffer("000000");
    public StringBuffer timeBuffer = new StringBuffer("00");
    /**
     * run() only calls a tick while this is true; it is cleared during each tick and set again
     * afterwards.
     */
    public boolean tickEnabled = false;
    public boolean running = false;
    /**
     * Chosen by changeState and dispatched by updateState: 1 loading, 2 menu, 3 play, 4 level
     * start, 5 level end, 6 text entry, 7 timed wait, 10 splash pictures; -1 means no state yet.
     */
    public int state = -1;
    public int selected = 0;
    public KeyState keys = new KeyState();
    public Renderer renderer = null;
    public Sprite[] sprites = new Sprite[82];
    public Sprite[] smallSprites = new Sprite[11];
    public Sprite[] tileSprites = new Sprite[45];
    public Sprite[] iconSprites = new Sprite[32];
    public Enemy[] enemies = new Enemy[40];
    public boolean redraw = true;
    public boolean musicOn = true;
    public int exitCode = 0;
    /**
     * Time of the last splash picture load; state 10 moves on once more than 1500 ms have passed
     * since this time.
     */
    public long lastLoadTime = 300;
    public Picture image = null;
    /**
     * Index into iconPaths for the splash picture on show.
     */
    public int bgIndex = 0;
    public boolean gameOver = false;
    public boolean levelDone = false;
    public boolean soundAllowed = false;
    public boolean resumed = false;
    public boolean newProfile = true;
    /**
     * Index into resourcePaths and resourceSizes of the slot being loaded; updateLoading walks it
     * from 1 up to 6.
     */
    public int loadIndex = 0;
    public boolean loaded = false;
    public String baseUrl = "";
    /**
     * Only some of the 54 slots get a path in loadResourcePaths; slot 0 and the gaps stay null.
     * resourceSizes is indexed in parallel.
     */
    public String[] resourcePaths = new String[54];
    public int[] resourceSizes = new int[54];
    /**
     * initGameScreen takes slot 0 as spriteData and slot 1 as tileData.
     */
    public byte[][] resourceData = new byte[][]{null, null, null, null};
    public byte[] spriteData;
    public byte[] tileData;
    /**
     * Each string holds 42 characters laid out six per row in the entry grid, so initGameScreen
     * gets rowCount = 42 / 6 = 7.
     */
    public static final StringBuffer lowerChars = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
    public static final StringBuffer upperChars = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
    public int cursorX = 0;
    public int cursorY = 0;
    public int rowCount = 0;
    public int boardX = 0;
    public int boardY = 0;
    public int cellW = 0;
    public int cellH = 0;
    public int lastCol = 0;
    public int statusY = 0;
    public int itemIndex = 0;
    public int textScroll = 0;
    /**
     * changeState(6) makes texts[104] refer to this buffer itself.
     */
    public StringBuffer codeA = new StringBuffer("#P0160800V00");
    public int spareIndex = 0;
    public int spareValue = 0;
    public boolean active = true;
    public boolean dirty;
    public Menu menu;
    /**
     * Slots 0-5, 10 and 11 are filled by initLayout; slots 6-9 hold the text-entry frame computed
     * in initGameScreen.
     */
    public int[] screenLayout = new int[12];
    public Sprite[][] buttonRows;
    public int[][] buttonDefs;
    public Sprite[] cursorSprites;
    /**
     * Rows of five values; setPanelData overwrites columns 1 and 2 of row 26.
     */
    public int[][] cardTable = {new int[]{2, 1, 2, 0, 1}, new int[]{4, 15, 0, 0, 1}, new int[]{2, 1, 4, 0, 1}, new int[]{1, 1, 2, 0, 1}, new int[]{0, 99, 0, 0, 1}, new int[]{0, 8, 99, 0, 1}, new int[]{1, 8, 98, 0, 1}, new int[]{3, 9, 0, 0, 1}, new int[]{1, 2, 0, 0, 1}, new int[]{2, 14, 0, 0, 1}, new int[]{0, 19, 0, 0, 1}, new int[]{1, 13, 0, 0, 1}, new int[]{0, 12, 1, 0, 1}, new int[]{1, 21, 0, 0, 1}, new int[]{0, 31, 0, 0, 1}, new int[]{0, 22, 0, 0, 1}, new int[]{2, 1, 3, 0, 1}, new int[]{0, 50, 0, 0, 0}, new int[]{3, 22, 0, 0, 1}, new int[]{2, 1, 5, 0, 1}, new int[]{0, 99, 0, 0, 1}, new int[]{0, 18, 0, 0, 1}, new int[]{1, 1, 2, 0, 1}, new int[]{0, 98, 0, 0, 1}, new int[]{1, 98, 99, 0, 1}, new int[]{1, 20, 0, 0, 1}, new int[]{0, -1, 0, 0, 1}, new int[]{0, 31, 3, 0, 1}, new int[]{0, 16, 1, 0, 1}, new int[]{2, 16, 2, 0, 1}, new int[]{0, 36, 3, 0, 1}, new int[]{3, 36, 4, 0, 1}};
    /**
     * Rows of 16 values; setPanelData rewrites row 23, and initGameScreen sets columns 6 and 7 of
     * row 25 for a returning profile.
     */
    public int[][] actorTable = {new int[]{0, -1, -1, -1, -2, 1, 1, 2, 0, 4, 0, 0, 0, 128, 0, 0}, new int[]{1, -1, -1, -1, -1, 0, 8, 2, 0, 5, 6, 0, 0, 128, 0, 0}, new int[]{2, -1, -1, -1, -2, 0, 15, 0, 0, 4, 1, 0, 1, 128, 0, 0}, new int[]{3, -1, -1, -1, -1, 0, 1, 4, 0, 4, 2, 0, 1, 128, 0, 0}, new int[]{4, -1, -1, -1, -2, 0, 1, 2, 0, 4, 0, 0, 1, 128, 0, 0}, new int[]{5, -1, -1, -1, -2, 0, 1, 2, 0, -1, 0, 0, 0, 128, 0, 0}, new int[]{6, -1, -1, -1, -2, 0, 1, 4, 4, -1, 2, 0, 0, 128, 0, 1}, new int[]{9, -1, -1, -1, -2, 0, 1, 4, 4, -1, 2, 0, 1, 128, 0, 1}, new int[]{10, -1, -1, -1, -2, 0, 25, 0, 4, -1, 17, 0, 0, 128, 0, 1}, new int[]{0, -1, -1, -1, -4, 1, 0, 0, 0, 7, -1, 1, 0, 208, 1, 1}, new int[]{5, -1, -1, -1, -2, 0, 1, 5, 0, -1, 19, 1, 0, 128, 0, 1}, new int[]{11, -1, -1, -1, -13, 0, 1, 2, 4, -1, -1, 0, 0, 128, 0, 0}, new int[]{12, -1, -1, -1, -1, 0, 14, 0, 0, 4, 9, 0, 0, 128, 0, 0}, new int[]{13, -1, -1, -1, -1, 0, 1, 12, 4, 10, 11, 0, 0, 128, 0, 0}, new int[]{14, -1, -1, -1, -1, 0, 12, 1, 4, 12, 13, 0, 0, 128, 0, 1}, new int[]{16, -1, -1, -1, -1, 0, 31, 0, 4, -1, 14, 0, 0, 128, 0, 1}, new int[]{19, -1, -1, -1, -1, 1, 22, 0, 4, -1, 15, 0, 0, 128, 0, 1}, new int[]{39, -1, -1, -1, -4, 0, 0, 0, 0, 7, -1, 1, 0, 128, 0, 1}, new int[]{19, -1, -1, -1, -2, 0, 1, 3, 0, 4, 16, 0, 1, 128, 0, 0}, new int[]{55, -1, -5, -1, -6, 2, 22, 0, 0, 18, -1, 2, 0, 128, 0, 2}, new int[]{23, -1, -1, -1, -13, 0, 1, 4, 0, 4, -1, 0, 0, 128, 0, 0}, new int[]{24, -1, -1, -1, -1, 0, 1, 2, 0, 4, 0, 0, 0, 128, 0, 0}, new int[]{-1, -8, -9, -10, -11, 0, 0, 0, 0, 23, 24, 0, 0, 128, 0, 0}, new int[]{-1, -1, -1, -1, -1, 0, -1, 0, 4, 26, -1, 0, 0, 128, 0, 1}, new int[]{25, -1, -1, -1, -13, 0, 31, 3, 0, 4, -1, 0, 0, 128, 0, 0}, new int[]{135, -1, -1, -1, -1, 0, 0, 0, 0, 4, 16, 0, 0, 128, 0, 0}, new int[]{-1, -1, -1, -1, -1, 1, 0, 0, 0, 28, 29, 0, 0, 128, 3, 1}, new int[]{136, -1, -1, -12, -2, 0, 0, 0, 0, 30, 31, 1, 0, 128, 0, 1}};
    /**
     * initGameScreen clears flags[6] when the session user is not the default user.
     */
    public int[] flags = {0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1};
    public int[][] animTable = {new int[]{1, 8, 7}, new int[]{1, 8, 7}, new int[]{0, 21, 21}, new int[]{1, 101, 102}};
    /**
     * One slot per animTable row, seeded by initGameScreen with column 0 of that row.
     */
    public int[][] animIndex = new int[this.animTable.length][1];
    public int[][] mapTable = {new int[]{0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19}, new int[]{0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19}, new int[]{0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19}};
    public ByteCodec codec = null;
    public SaveManager saves = null;
    public Session session = null;
    public Board board = null;
    public int tick = 0;
    public boolean ready = false;
    public int[] rewards = {1000, 500, 100};
    public int[] bonus = {0, 0, 0};
    public int loadProgress;
    public int skipCount = 0;
    public int[] levelStarts = new int[1];
    public int[] stages = new int[1];
    public int level;
    public int lastLevel = -1;
    public int stage;
    public int pendingMode = -1;
    public int menuMode = 0;
    public int dragIndex = 0;
    public int dragStep = 1;
    /**
     * Six banks; updateLoading points texts at textBanks[bankIndex]. Every bank must already exist
     * with at least 116 entries before initGameScreen writes entries 6, 114 and 115.
     */
    public StringBuffer[][] textBanks = new StringBuffer[6][];
    public StringBuffer[] texts = null;
    public int bankIndex = 0;
    public boolean sizeKnown = false;
    public KeyState touch = new KeyState();
    /**
     * Tick countdown for state 7; changeState(7) sets it to 500.
     */
    public long delayTicks = 0;
    public int phase = -1;
    public StringBuffer codeB = new StringBuffer("#P0380800V00");
    /**
     * State that state 7 switches to when its wait ends.
     */
    public int stateAfterWait = -1;
    public int keyA = -1;
    public int keyB = -1;
    public int keyC = -1;
    public int keyD = -1;
    public int keyE = -1;
    public int keyF = -1;
    public String statusText = "";
    public boolean showHelp = false;
    public static String infoUrl = "http://wap.portal.example/wapAppInfo.php?appid=APP_ID";
    /**
     * Splash pictures shown in order in state 10, followed by "/t.png".
     */
    public static final String[] iconPaths = {"/tgl.png"};
    public static final int[] zeroPair = {0, 0};

    public void initLayout() {
        // Clips drawing to the full screen before the panel sizes are derived.
        Sprite.setClip(0, 0, 0, this.screenWidth, this.screenHeight);
        footerHeight = 25;
        // With statusHeight 0 and footerHeight 25 on a 160-pixel screen, panelY is 135.
        // screenLayout[0] keeps this value even though panelY is set back to the full height further
        // down.
        this.panelY = this.screenHeight - (statusHeight + footerHeight);
        this.screenLayout[0] = this.panelY;
        this.screenLayout[1] = statusHeight;
        // For 160 pixels: [2] = 40, [3] = 10, [4] = 53 * 2 = 106.
        this.screenLayout[2] = this.screenHeight / 4;
        this.screenLayout[3] = this.screenHeight / 15;
        this.screenLayout[4] = (this.screenHeight / 3) * 2;
        // A portrait screen also reserves the footer above the panel: 135 - 25 = 110 for 128x160.
        if (this.screenHeight > this.screenWidth) {
            this.screenLayout[5] = this.panelY - footerHeight;
        } else {
            this.screenLayout[5] = this.panelY;
        }
        this.screenLayout[10] = this.screenWidth;
        this.screenLayout[11] = this.screenHeight;
        // For 128x160: 8 + 1 = 9 columns and 10 + 1 = 11 rows. A size that is not a multiple of 16
        // adds 2, e.g. 130 gives 8 + 2 = 10.
        tileCols = (this.screenWidth / 16) + ((this.screenWidth % 16 == 0) ? 1 : 2);
        tileRows = (this.screenHeight / 16) + ((this.screenHeight % 16 == 0) ? 1 : 2);
        // Recomputed from the current size, since the field initializers only saw the default
        // 128x160.
        this.hudX = this.screenWidth - 24 - 27;
        this.hudY = (this.screenHeight / 2) + (this.screenHeight / 4);
        this.panelY = this.screenHeight;
        this.hudY = (this.screenHeight / 2) + (this.screenHeight / 6) - 16;
    }

    /**
     * Must run before run() reaches loadResourcePaths. Leaving loadIndex at 1 is what makes run()
     * begin in splash state 10.
     */
    public void initManagers() {
        this.renderer = Renderer.create();
        this.codec = ByteCodec.getInstance();
        this.saves = SaveManager.getInstance();
        this.session = Session.getInstance();
        this.loadIndex = 0;
        Sprite.setMode(10);
        this.loadIndex = 1;
        this.pendingMode = -1;
        this.menuMode = 0;
        this.tickEnabled = true;
    }

    public void loadResourcePaths() {
        // Slots 1-6 are the ones updateLoading loads at startup, in order.
        this.resourcePaths[1] = "/res1.dat";
        this.resourcePaths[2] = "/res2.dat";
        this.resourcePaths[3] = "/res3.dat";
        this.resourcePaths[4] = "/res4.dat";
        this.resourcePaths[5] = "/res5.dat";
        this.resourcePaths[6] = "/res6.dat";
        this.resourcePaths[10] = "/res10.dat";
        this.resourcePaths[11] = "/res11.dat";
        this.resourcePaths[12] = "/res12.dat";
        this.resourcePaths[13] = "/res13.dat";
        this.resourcePaths[15] = "/res15.dat";
        this.resourcePaths[16] = "/res16.dat";
        this.resourcePaths[17] = "/res17.dat";
        this.resourcePaths[18] = "/res18.dat";
        this.resourcePaths[20] = "/res20.dat";
        this.resourcePaths[21] = "/res21.dat";
        this.resourcePaths[22] = "/res22.dat";
        this.resourcePaths[23] = "/res23.dat";
        this.resourcePaths[24] = "/res24.dat";
        this.resourcePaths[25] = "/res25.dat";
        this.resourcePaths[26] = "/res26.dat";
        this.resourcePaths[27] = "/res27.dat";
        this.resourcePaths[28] = "/res28.dat";
        this.resourcePaths[29] = "/res29.dat";
        this.resourcePaths[30] = "/res30.dat";
        this.resourcePaths[31] = "/res31.dat";
        this.resourcePaths[32] = "/res32.dat";
        this.resourcePaths[33] = "/res33.dat";
        this.resourcePaths[34] = "/res34.dat";
        this.resourcePaths[35] = "/res35.dat";
        this.resourcePaths[36] = "/res36.dat";
        this.resourcePaths[37] = "/res37.dat";
        this.resourcePaths[38] = "/res38.dat";
        this.resourcePaths[39] = "/res39.dat";
        this.resourcePaths[50] = "/res50.dat";
        this.resourcePaths[51] = "/res51.dat";
        this.resourcePaths[52] = "/res52.dat";
        this.resourcePaths[53] = "/res53.dat";
        // Called last, so the layout uses the screen size known at this point; run() calls this
        // only after sizeKnown is set.
        initLayout();
    }
}

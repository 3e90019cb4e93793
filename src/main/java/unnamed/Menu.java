package unnamed;

/**
 * A menu page: the items it lists by text index and which one is selected. Up and down move the
 * selection, fire or the left soft key chooses it, and the Game carries the choice out.
 */
public class Menu {
    /** Item text indexes of each page; pages not listed have no items. */
    private static final int[][] ITEMS = {
        // page, items...
        {2, 1, 2, 3, 4, 5},
        {16, 10, 9},
        {23, 13},
        {25, 8}
    };

    public int page;
    public int selection;
    /** Set once the state that shows the menu has been entered; keys are taken only then. */
    public boolean done;
    private GameLoop owner;

    public Menu(int page, GameLoop owner) {
        this.owner = owner;
        setPage(page);
    }

    public void setPage(int page) {
        this.page = page;
        int[] items = items();
        // Only text 1 (Continue) can be hidden. If it heads the page and no level can be resumed,
        // the selection starts on the second item.
        this.selection = items.length > 0 && !shown(items[0]) ? 1 : 0;
    }

    /** The item text indexes of this page, an empty list for a page without items. */
    public int[] items() {
        // The first value of each row is the page number, so the items are the rest of the row,
        // copied anew on each call.
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i][0] == this.page) {
                int[] items = new int[ITEMS[i].length - 1];
                System.arraycopy(ITEMS[i], 1, items, 0, items.length);
                return items;
            }
        }
        return new int[0];
    }

    /** Continue (text 1) is offered only while flags[0] says a level can be resumed. */
    public boolean shown(int item) {
        return item != 1 || this.owner.flags[0] == 1;
    }

    public void update() {
        int[] items = items();
        if (!this.done || items.length == 0) {
            return;
        }
        int keys = ByteCodec.getInstance().newKeys();
        // Up wins when up and down both came in the same tick.
        int step = (keys & KeyState.UP) != 0 ? -1 : (keys & KeyState.DOWN) != 0 ? 1 : 0;
        if (step != 0) {
            do {
                // Adding items.length keeps the index from going negative: on 5 items, 0 with step
                // -1 gives (0 - 1 + 5) % 5 = 4. Every page holds an item besides text 1, so
                // skipping hidden items ends.
                this.selection = (this.selection + step + items.length) % items.length;
            } while (!shown(items[this.selection]));
            this.owner.redraw = true;
        } else if ((keys & (KeyState.FIRE | KeyState.SOFT_LEFT)) != 0) {
            Game.getInstance().choose(items[this.selection]);
        }
    }
}

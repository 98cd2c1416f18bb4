import java.util.Vector;

/**
 * A menu or text page: a list of {@link MenuItem} rows drawn from {@link #top} down, one row
 * every {@code FontTable.getBaseline(1) + 4} pixels, plus a left and a right command.
 */
public final class Form {

    /** Form kind bits the scene reads (0x20 menu, 0x8 text, 0x10 message, ...). */
    int flags;

    /** Graphics anchor of {@link #x}: with HCENTER (1) x is the centre of the form. */
    int anchor;

    int x;

    int top;

    /** Height in pixels of the rows' area. */
    int height;

    /** Width in pixels the rows are wrapped and aligned in. */
    int contentWidth;

    /** 0 puts the rows at the left edge; any other value centres them. */
    int textAlign = 1;

    /** Index of the selected row, -1 when no row can be selected. */
    int selectedIndex;

    /** First row drawn. */
    int firstVisible;

    /** Number of rows that fit in {@link #height}; set by {@link #layout()}. */
    int rows;

    MenuItem leftCommand;

    MenuItem rightCommand;

    MenuItem selectedItem;

    GameBase listener;

    Vector items = new Vector();

    /** Passed to paintSelectionFrame; nothing sets them. */
    boolean scrollLeft;

    boolean scrollRight;

    public Form(int width, int height) {
        contentWidth = width;
        this.height = height;
    }

    /** Appends {@code item} and returns it. */
    public final MenuItem addItem(MenuItem item) {
        items.addElement(item);
        return item;
    }

    /**
     * Places the rows, counts the rows that fit, selects the first selectable row and scrolls
     * to the top.
     */
    public final void layout() {
        // With a baseline of 12 the rows are 16 px apart, so a height of 230 holds 14 rows.
        rows = height / (FontTable.getBaseline(1) + 4);
        int left = x;
        if ((anchor & 1) != 0) {
            // With HCENTER, x is the middle of the form, so the left edge is half the width
            // further left.
            left -= contentWidth >> 1;
        }
        selectedIndex = -1;
        selectedItem = null;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (textAlign == 0) {
                item.offsetX = (short) left;
            } else {
                // A row wider than contentWidth starts left of the left edge.
                item.offsetX = (short) (left + ((contentWidth - item.getWidth()) >> 1));
            }
            // Only the first kind 0 row is selected; with none, selectedIndex stays -1 and keys
            // scroll instead.
            if (selectedIndex < 0 && item.kind == 0) {
                selectedIndex = i;
                selectedItem = item;
            }
        }
        firstVisible = 0;
    }

    /** Replaces the rows by {@code text} wrapped into label rows; layout() places them. */
    public final void setText(String text) {
        items.removeAllElements();
        String[] lines = wrapText(text, contentWidth, 1);
        for (int i = 0; i < lines.length; i++) {
            addItem(new MenuItem(1, lines[i]));
        }
    }

    public final boolean canScrollUp() {
        return firstVisible > 0;
    }

    public final boolean canScrollDown() {
        // True while any row lies below the last visible one.
        return firstVisible + rows < items.size();
    }

    /**
     * Splits {@code text} into lines no wider than {@code width} in FontTable font {@code font},
     * breaking between words. A '|' ends a line; a '|' at the very end adds no empty line.
     */
    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;
        for (;;) {
            int bar = text.indexOf('|', start);
            String part = bar < 0 ? text.substring(start) : text.substring(start, bar);
            String line = "";
            int pos = 0;
            // The "<=" gives one more pass at the end, so an empty part still yields one (empty)
            // line.
            while (pos <= part.length()) {
                int space = part.indexOf(' ', pos);
                if (space < 0) {
                    space = part.length();
                }
                String word = part.substring(pos, space);
                // With line "go to" and word "menu" this gives "go to menu".
                String longer = line.length() == 0 ? word : line + " " + word;
                // A word wider than the line stays whole on a line of its own.
                if (line.length() > 0 && FontTable.stringWidth(font, longer) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
                // Steps over the space; after the last word, pos passes the end and the loop
                // stops.
                pos = space + 1;
            }
            lines.addElement(line);
            // Stopping at a trailing '|' keeps the empty part after it from adding a line.
            if (bar < 0 || bar == text.length() - 1) {
                break;
            }
            start = bar + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

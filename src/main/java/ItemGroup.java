import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A group of check box rows for a MenuScreen. Type 1 lets every row be checked on its own, type 0
 * keeps one row checked. A row's state is 0 unchecked, 1 checked or 2 fixed (drawn checked and
 * greyed, never changed by select). Each row starts with a mark image drawn for its state.
 */
public class ItemGroup {
    /** The list index of the first row, set by MenuScreen.addGroup. */
    public int startIndex;

    /** The MenuItem rows. */
    public Vector items = new Vector();

    private final int type;
    private final Vector fixed = new Vector();

    public ItemGroup(int type) {
        this.type = type;
    }

    /**
     * Adds a row with a mark and the text; returns its index in the group.
     */
    public final int addCheckbox(String text, int state, int[] colors) {
        return addItem(null, text, state, colors, 0);
    }

    /**
     * Adds a row with a mark, the icon when not null, and the text; returns its index in the
     * group. The background colour is not used.
     */
    public final int addItem(Image icon, String text, int state, int[] colors, int bg) {
        MenuItem item = new MenuItem();
        item.setStyle(colors, 10);
        item.checked = state == 1;
        if (state == 2) {
            fixed.addElement(item);
        }
        item.addCell(new ImageCell(markImage(state), colors));
        if (icon != null) {
            item.addCell(new ImageCell(icon, colors));
        }
        item.addCell(new TextCell(text, colors, TextUtils.hasBidiChars(text) ? 1 : 0));
        items.addElement(item);
        return items.size() - 1;
    }

    /** 0 unchecked (also for a row that was never added, such as -1), 1 checked, 2 fixed. */
    public final int getState(int index) {
        if (index < 0 || index >= items.size()) {
            return 0;
        }
        MenuItem item = (MenuItem) items.elementAt(index);
        return fixed.contains(item) ? 2 : (item.checked ? 1 : 0);
    }

    /**
     * The text of the row, without its mark.
     */
    public final String getText(int index) {
        MenuItem item = (MenuItem) items.elementAt(index);
        return item.textAt(item.cells.size() - 1);
    }

    /**
     * The text of the first checked row, "" when none is checked.
     */
    public final String getSelectedText() {
        for (int i = 0; i < items.size(); i++) {
            if (getState(i) == 1) {
                return getText(i);
            }
        }
        return "";
    }

    /**
     * Type 1 turns the row's check over; type 0 checks the row and unchecks the others. Fixed
     * rows stay as they are.
     */
    public final void select(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (fixed.contains(item) || (type == 1 && i != index)) {
                continue;
            }
            item.checked = type == 1 ? !item.checked : i == index;
            ((ImageCell) item.cells.elementAt(0)).image = markImage(item.checked ? 1 : 0);
        }
    }

    /**
     * A box as high as the list font: empty (0), with a tick (1) or grey with a tick (2).
     */
    private static Image markImage(int state) {
        int size = MenuScreen.createFont(64, 0, 0).getHeight() - 2;
        Image image = Image.createImage(size, size);
        Graphics g = image.getGraphics();
        g.setColor(state == 2 ? 0xC0C0C0 : 0xFFFFFF);
        g.fillRect(0, 0, size, size);
        g.setColor(0x404040);
        g.drawRect(0, 0, size - 1, size - 1);
        if (state != 0) {
            g.setColor(state == 2 ? 0x808080 : 0x000000);
            for (int i = 0; i < 2; i++) {
                g.drawLine(2, size / 2 + i, size / 3 + 1, size - 4 + i);
                g.drawLine(size / 3 + 1, size - 4 + i, size - 3, 2 + i);
            }
        }
        return image;
    }
}

/*
 * Holds an ordered Vector of list items plus display flags and an icon set. The default
 * constructor only sets the default icons, and the String[] constructor turns each cell into an
 * icon item or a file item. createSingle builds a disabled list holding one header item.
 * getItemPath and getHeaderItem read items back by position and return "" or null instead of
 * throwing.
 */
import java.util.Vector;

public class PathList {

    public boolean enabled = true;

    public boolean loaded = false;

    public boolean active = true;

    protected ListListener listener = null;

    public Vector items = new Vector();

    public SelectionList choices;

    public int[] icons;

    public int iconSize;


    public final void setIcons(final int[] icons, final int iconSize) {
        this.icons = icons;
        this.iconSize = iconSize;
    }

    public PathList() {
        setIcons(Form.defaultIcons, 10);
    }

    public PathList(final String[] cells, final int[] iconSet) {
        // Any exception ends the loop silently and keeps the items added so far; setIcons is then
        // skipped, so icons stays null.
        try {

            for (int i = 0, m = cells.length; i < m; i ++) {

                // A cell counts as an icon path only when it is longer than 7 characters and
                // starts with "/icons/": "/icons/a.png" becomes an IconItem, while "/icons/" alone
                // or "a.png" becomes a FileItem.
                boolean isIcon = (cells[i].length() > 7
                        && cells[i].substring(0, 7).equals("/icons/"));

                if (isIcon) {
                    items.addElement(new IconItem(Util.loadImage(cells[i]), iconSet));
                } else {
                    items.addElement(new FileItem(cells[i], iconSet, Form.defaultFont));
                }
            }
            setIcons(Form.defaultIcons, 10);
            enabled = true;
            active = true;
        } catch (Exception e) {
        }
    }

    public final void addItem(final ListItem item) {
        items.addElement(item);
    }

    public static final PathList createSingle(final String label,
            final String value, final int type, final int align) {

        // Stays null if the constructor throws, so callers can receive null.
        PathList list = null;
        try {

            list = new PathList();

            list.enabled = false;

            final HeaderItem item = new HeaderItem(align, type, label, value);

            list.items.addElement(item);

        } catch (Exception e) {
        }

        return list;
    }

    public final String getItemPath(int index) {
        String result = "";
        try {
            if (index > -1 && index < items.size()) {

                // An index out of range, or an item that is not a FileItem so the cast fails,
                // yields "".
                result = ((FileItem) items.elementAt(index)).path;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public final HeaderItem getHeaderItem() {
        HeaderItem header = null;
        try {

            if (items.size() > 0) {

                ListItem item = (ListItem) items.elementAt(0);

                // type 2 marks a header item
                if (item != null && item.type == 2) {

                    header = (HeaderItem) item;
                }
            }
        } catch (Exception e) {
        }
        return header;
    }

}

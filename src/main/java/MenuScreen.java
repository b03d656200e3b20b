/*
 * Keeps a list of rows (MenuItem objects made of text, image and text-field cells) in a Vector and
 * paints them on a full-screen MIDP canvas. The canvas can also show a header, a subtitle, a
 * footer, a sub-footer input field, a scrollbar and a soft-key bar. The three constructors build a
 * full-screen list, an inline popup sitting on the bottom of the content area, or a message screen
 * of wrapped text. paint first refreshes viewportHeight, then paintHeader, paintSubTitle,
 * paintFooter and paintSubFooter set contentTop, footerHeight and subFooterHeight. After them
 * paintMenu draws rows from scrollOffset and records visibleEnd, which moveUp, moveDown,
 * paintScroller and the pointer hit test read later. Key and pointer releases are acted on only
 * while the ready flag is set; each paint sets it and a handled non-soft-key release clears it.
 * The static theme arrays, padding and textAlignMode are rewritten by every resetState, so all
 * instances share the values from the most recent one.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends HandsetCanvas {
    /**
     * When false, scrollbarWidth returns 0, contentOverflows returns false and paintScroller draws
     * nothing, so rows, dividers and text use the full viewport width.
     */
    public boolean scrollbarEnabled;
    /**
     * Chooses between the listener's primary commands (true) and its alternate commands (false) in
     * handleSoftKey. It is also passed to getSoftKeyLabel, so the labels drawn match the commands
     * that fire.
     */
    private boolean useDialogSoftKeys;
    /**
     * When set, unselected rows are filled with their own MenuItem colours, and themes 0 and 2 of
     * paintBackground fill only the viewport. paintBackground clears it whenever a background
     * image is in use.
     */
    public boolean plainBackground;
    /**
     * When true, drawText reorders text containing bidi characters with TextUtils.reorderBidi,
     * unless the caller passes level -2.
     */
    private boolean bidiEnabled;
    protected Image headerImage;
    protected Image footerImage;
    /**
     * Receives every command, key, drag and release notification, and supplies the soft-key
     * labels. Several handlers dereference it without a null check, so only keyPressed,
     * pointerPressed and handleSoftKey tolerate a null listener.
     */
    private HandsetCanvas listener;
    /**
     * Set only by the message constructor. In message mode FIRE does not send the listener's
     * menuCommand.
     */
    private boolean messageMode;
    private String footerCaption;
    /**
     * Index into items of the highlighted row. setSelected accepts only 0 to count - 1, but
     * moveUp, moveDown, selectAt and removeItem change it directly.
     */
    private int selectedIndex;
    /**
     * Key code or soft-key region shown as pressed in the soft-key bar. paint resets it to keyNone
     * at the end of each paint, so the highlight lasts one frame after the press.
     */
    protected int pressedKey;
    /**
     * Cached items.size() written by updateItemCount; -1 means no count has been taken yet
     * (resetState) or items is null. Many checks compare against it rather than items.size().
     */
    private int itemCount;
    /**
     * Passed as the Displayable argument of every listener.onCommand call made from this screen;
     * null unless the message constructor sets it.
     */
    private Displayable returnScreen;
    private String errorMessage;
    public boolean doubleBuffered;
    /**
     * paint draws the list only while this is true; the overlay image is drawn in either case.
     */
    private boolean visible;
    /**
     * Set by drawCellText while the selected row's text is wider than its cell, cleared when it
     * fits. It is read through isScrollRequested.
     */
    private boolean scrollRequested;
    /**
     * One past the last row drawn by the most recent paintMenu. The scroll window logic in moveUp
     * and moveDown, the thumb size and itemIndexAt all rely on this value, so they reflect the
     * previous frame.
     */
    private int visibleEnd;
    /**
     * Set in the finally block of paint and cleared after a key or pointer release is handled. It
     * makes input wait for the next paint, so the hit test and visibleEnd match what is on screen.
     */
    private boolean ready;
    /**
     * Lets pointerDragged move the selection by at most one row per paint; paint sets it and the
     * drag handler clears it.
     */
    private boolean dragReady;
    /**
     * First character of the marquee window for the selected row; -1 means no marquee is running
     * yet. It is reset by moveUp and moveDown and read and written through the static accessors.
     */
    private int marqueeStart;
    /**
     * Number of characters from the head of the text appended after the wrap-around space once the
     * marquee window passes the end; -1 until the window first runs past the end.
     */
    private int fragmentStep;
    /**
     * Length of the selected row's text that did not fit, recorded by drawCellText for
     * textFragment and getTextCharCount.
     */
    private int textCharCount;
    /**
     * When true, drawText draws text containing bidi characters one character at a time in the
     * order prepared here, instead of with drawString.
     */
    private boolean charByChar;
    private String headerCaption;
    private boolean headerEnabled;
    private boolean subTitleEnabled;
    private boolean footerEnabled;
    /**
     * Set by showValuesOnly; drawCellText then draws TextUtils.getValuePart of each text cell
     * instead of the whole text.
     */
    private boolean valuesOnly;
    private String subTitle;
    /**
     * Pointer position from the previous drag event; 0 means none yet, and pointerReleased resets
     * both to 0. The drag direction comes from comparing y with lastDragY.
     */
    private int lastDragX;
    private int lastDragY;
    /**
     * Index of the first row drawn by paintMenu. setScrollOffset accepts only 0 to count - 1.
     */
    private int scrollOffset;
    /**
     * Set only by the popup constructor. It clips row fills to the viewport bottom, draws the
     * viewport border, moves the scrollbar track inside the border, and suppresses the subtitle
     * and sub-footer.
     */
    private boolean inlineMode;
    private int backKeyStep;
    private int helpKeyStep;
    /**
     * Touch and label rectangles for the three soft keys, built by layoutKeys from the canvas
     * size. regionAt hit tests them in the order left, centre, right, and paintSoftKeys takes the
     * bar height from leftKeyArea.
     */
    public Bounds leftKeyArea;
    public Bounds rightKeyArea;
    public Bounds centerKeyArea;
    /**
     * Static layout direction: 0 for left-to-right, 1 for right-to-left, set from
     * AppState.isRightToLeft by each resetState. It decides text and image anchors, the scrollbar
     * side and which end of the text textFragment scrolls from.
     */
    public static int textAlignMode;
    /**
     * Area the list is painted in. Its lastWidth and lastHeight are used by paint to detect size
     * changes.
     */
    public BorderRect viewport;
    /**
     * Graphics every paint helper draws into. With double buffering it comes from
     * AppState.offscreenImage, otherwise it is the Graphics of the current paint call.
     */
    public Graphics backBuffer;
    protected Image backgroundImage;
    /**
     * When set, drawCellText shows only segment 0 of each cell text, from TextUtils.getSegment;
     * resetState clears it.
     */
    private boolean segmentMode;
    /**
     * When set, paint draws only the footer and skips background, rows and soft keys.
     */
    private boolean footerOnly;
    /**
     * Set by any drag, so the following pointer release does not also select the row under the
     * finger; cleared in pointerReleased.
     */
    private boolean dragged;
    /**
     * Drawn at (overlayX, overlayY) with a top-left anchor after every paint, over everything
     * else, whether or not the list is visible.
     */
    protected Image overlayImage;
    protected int overlayX;
    protected int overlayY;
    public Vector items;
    /**
     * Static spacing unit in pixels, 4 or 2 in compact layout, reassigned by every resetState. Row
     * height is the tallest cell plus two paddings.
     */
    public static int padding;
    /**
     * Period in milliseconds of the marquee timer started by startScrolling.
     */
    private final long scrollPeriod;
    /**
     * Height of the last subtitle line drawn.
     */
    protected int headerHeight;
    /**
     * Y offset of the first list row inside the viewport: the header height plus subtitle lines,
     * recomputed on every paint.
     */
    protected int contentTop;
    protected int footerHeight;
    /**
     * Height left for rows after header, subtitle, footer and sub-footer; paintMenu stops drawing
     * once it is used up.
     */
    protected int viewportHeight;
    protected int subFooterHeight;
    /**
     * Extra left offset added to every text cell's x in drawItem; the message constructor sets it
     * to two paddings.
     */
    private int textInset;
    private Timer scrollTimer;
    private TimerTask scrollTask;
    /**
     * Optional row whose first cell is a TextField shown above the footer. When present it
     * receives key input before the selected row and is used by deleteChar.
     */
    private MenuItem footerItem;
    /**
     * Static theme colours, replaced by setTheme during every resetState. Arrays with two or more
     * entries are drawn as gradients by drawStyledRectWithCorner; single-entry arrays are drawn as
     * solid fills.
     */
    public static int themeId;
    public static int[] themeAccent;
    public static int[] themeGradient;
    public static int[] themeSelected;
    public static int themeBackground;
    public static int[] themeHeader;
    public static int[] themeFooter;
    public static int[] themeBorder;
    public static int[] themeRowSelected;
    public static int[] themeMenu;
    public static int[] themeItem;
    /**
     * Font used for the soft-key labels; createFont may substitute the face or size on some
     * handsets.
     */
    public final static Font titleFont = createFont(0, 0, 16);
    /**
     * True only while drawCellField paints a field, so drawText does not shorten the field's text.
     */
    private boolean drawingField;

    
    /**
     * Full-screen list constructor. resetState must run first: it creates items and sets the
     * static padding and theme. It also nulls viewport and turns the scrollbar off, so both are
     * set afterwards.
     */
    public MenuScreen(HandsetCanvas listener) {
        // scrollPeriod is final, so each constructor assigns it before anything else can fail.
        this.scrollPeriod = 400;
        this.drawingField = false;
        this.resetState();
        this.listener = listener;
        this.viewport = new BorderRect(0, 0, screenWidth, contentHeight, MenuScreen.themeMenu);
        this.scrollbarEnabled = true;
        this.inlineMode = false;
        this.updateItemCount();
    }
   
    /**
     * Inline popup built from parallel image and string arrays. Its height is the sum of rows,
     * each padding + max(image height, line height) + padding, that fit below contentTop. Its
     * width is at least 3/4 of the screen. Example: padding 4 and line height 14 give 22 per row;
     * with contentHeight 200 nine rows fit, so height = 198.
     */
    public MenuScreen(HandsetCanvas listener, Image[] images, String[] labels) {
        try {
            this.scrollPeriod = 400;
            this.drawingField = false;
            this.resetState();
            this.listener = listener;
            this.inlineMode = true;
            this.scrollbarEnabled = true;
            // Proportional face, plain style, medium size, as passed to Font.getFont; the rows use
            // the same metric for their height.
            Font font = createFont(64, 0, 0);
            int height = 0;
            // With labels null the count comes from images; if both are null, images.length
            // throws, and the catch rethrows it unchecked.
            int count = labels == null ? images.length : labels.length;
            // contentTop is 0 here because resetState just cleared it, so the whole content height
            // is available to the rows.
            int lineHeight = MenuScreen.lineHeight(font);
            // The height test repeats the per-row formula, so counting stops at the first row that
            // would not fit. height covers only those rows, not the whole list.
            for (int i = 0; i < count && contentHeight - this.contentTop > height + MenuScreen.padding + ((images != null && images[i] != null && images[i].getHeight() > lineHeight) ? images[i].getHeight() : lineHeight) + MenuScreen.padding; ++i) {
                height += MenuScreen.padding + ((images != null && images[i] != null && images[i].getHeight() > lineHeight) ? images[i].getHeight() : lineHeight) + MenuScreen.padding;
            }
            if (labels != null) {
                int length = labels.length;
                if (images != null) {
                    // An empty label array or a length mismatch with images is rejected. The
                    // IOException is caught below and rethrown unchecked, so callers see it
                    // without a throws clause.
                    if (length <= 0 || length != images.length) {
                        throw new IOException(this.errorMessage);
                    }
                    for (int j = 0; j < length; ++j) {
                        // Only a blank last label is skipped; blank labels elsewhere still become
                        // rows, and a null label throws on trim.
                        if (j != length - 1 || labels[j].trim().length() > 0) {
                            final MenuItem menuItem = new MenuItem();
                            // Style 10 gives each row a top-to-bottom gradient over the themeItem
                            // colours.
                            menuItem.setStyle(MenuScreen.themeItem, 10);
                            menuItem.addCell(new ImageCell(images[j]));
                            menuItem.addCell(new TextCell(labels[j], -1));
                            this.items.addElement(menuItem);
                        }
                    }
                }
                else {
                    if (length <= 0) {
                        throw new IOException(this.errorMessage);
                    }
                    for (int k = 0; k < length; ++k) {
                        if (k != length - 1 || labels[k].trim().length() > 0) {
                            final MenuItem menuItem2 = new MenuItem();
                            menuItem2.setStyle(MenuScreen.themeItem, 10);
                            menuItem2.addCell(new TextCell(labels[k], -1));
                            this.items.addElement(menuItem2);
                        }
                    }
                }
                // Start at 3/4 of the screen width and widen to the widest row: widest cell +
                // padding × (cells + 3) + scrollbar. Example: on a 176-pixel screen the start is
                // 132.
                // The width never goes past the screen width.
                int width = MenuScreen.screenWidth / 2 + MenuScreen.screenWidth / 4;
                for (int l = 0; l < this.items.size(); ++l) {
                    final MenuItem menuItem3 = (MenuItem)this.items.elementAt(l);
                    final int size = menuItem3.cells.size();
                    // Example: widest cell 100, padding 4, two cells and a 9-pixel scrollbar give
                    // 100 + 20 + 9 = 129. That is below a 132 start on a 176 screen, so the width
                    // stays 132.
                    final int rowWidth = this.maxCellWidth(menuItem3, size) + MenuScreen.padding * (size + 3) + this.scrollbarWidth();
                    if (width < rowWidth && width < MenuScreen.screenWidth) {
                        width = TextUtils.min(rowWidth, MenuScreen.screenWidth);
                    }
                }
                // The height argument equals height, so the popup sits against the bottom of the
                // content area.
                this.viewport = new BorderRect(0, MenuScreen.contentHeight - height, width, MenuScreen.contentHeight - (MenuScreen.contentHeight - height), MenuScreen.themeMenu);
                this.updateItemCount();
                return;
            }
            // Reached only when labels is null: rows were counted for the height, but no items are
            // created, so an image-only popup throws here.
            throw new IOException(this.errorMessage);
        }
        catch (Throwable thrown) {
            // Every failure, checked or not, leaves the constructor as an unchecked throw of the
            // original throwable.
            throw rethrowUnchecked(thrown);
        }
    }
    
    /**
     * Message screen: the text is wrapped into rows with no dividers, optionally preceded by an
     * image row, all in the selected colours. The listener is given this object's hashCode through
     * setShownFormId. Null text throws IOException.
     */
    public MenuScreen(HandsetCanvas listener, Displayable returnScreen, Image image, String text, String leftLabel, String rightLabel) throws IOException {
        this.scrollPeriod = 400;
        this.drawingField = false;
        this.resetState();
        this.listener = listener;
        // The listener is told which screen is shown by this object's identity hash, before any
        // field is set up.
        this.listener.setShownFormId(this.hashCode());
        this.returnScreen = returnScreen;
        this.messageMode = true;
        this.inlineMode = false;
        this.scrollbarEnabled = true;
        this.plainBackground = true;
        this.useDialogSoftKeys = true;
        // The message screen takes the full content area, like the plain list.
        this.viewport = new BorderRect(0, 0, MenuScreen.screenWidth, MenuScreen.contentHeight, MenuScreen.themeMenu);
        this.textInset = MenuScreen.padding * 2;
        if (text != null) {
            final CommandMenu commandMenu = new CommandMenu(listener, this);
            // Soft keys are installed only for non-null text; a null text reaches the IOException
            // below without them.
            commandMenu.setSoftKeys(leftLabel, null, rightLabel, true);
            // Wrap width example: viewport 176, padding 4 and scrollbar 9 give 176 - 24 - 9 = 143
            // pixels. The extra paddings leave room for textInset and the cell padding.
            final Vector lines = TextUtils.wrapText(text, createFont(64, 0, 0), this.viewport.width - 6 * MenuScreen.padding - this.scrollbarWidth());
            // Bidi is tested once for the whole text, so every line gets the same direction and
            // alignment.
            final boolean hasBidiChars = TextUtils.hasBidiChars(text);
            final int lineCount = (lines != null) ? lines.size() : 0;
            if (image != null) {
                final MenuItem menuItem = new MenuItem();
                menuItem.setStyle(MenuScreen.themeSelected, 10);
                menuItem.divider = false;
                menuItem.addCell(new ImageCell(image, MenuScreen.themeSelected));
                this.items.addElement(menuItem);
            }
            for (int i = 0; i < lineCount; ++i) {
                final MenuItem menuItem2 = new MenuItem();
                menuItem2.setStyle(MenuScreen.themeSelected, 10);
                menuItem2.divider = false;
                final Object line = (lines != null) ? lines.elementAt(i) : "";
                // alignment holds the horizontal alignment read by drawCellText and drawCellImage:
                // 0 left, 1 right, 2 centred. Text with bidi characters is right-aligned here.
                final TextCell textCell = new TextCell((line != null) ? ((String)line) : "", MenuScreen.themeSelected, hasBidiChars ? 1 : 0);
                textCell.alignment = (hasBidiChars ? 1 : 0);
                menuItem2.addCell(textCell);
                this.items.addElement(menuItem2);
            }
            // Refreshes itemCount, which stays -1 from resetState until this call.
            this.updateItemCount();
            return;
        }
        throw new IOException(this.errorMessage);
    }
    
    public final void clearItems() {
        // Selection and offset are reset before the vector is emptied: both setters accept only
        // indexes below the current count, so after clearing they would ignore 0.
        this.setScrollOffset(0);
        this.setSelected(0);
        this.items.removeAllElements();
        this.itemCount = 0;
        this.repaint();
    }
    
    public final void addItem(final MenuItem menuItem) {
        // Each addition refreshes the count and repaints at once, so adding many rows triggers
        // many repaint requests.
        this.items.addElement(menuItem);
        this.updateItemCount();
        this.repaint();
    }
    
    public final void addGroup(final ItemGroup itemGroup) {
        // startIndex is the row count before the group is appended, so selectGroupItem can turn an
        // absolute row index into an index within the group.
        itemGroup.startIndex = this.updateItemCount();
        for (int i = 0; i < itemGroup.items.size(); ++i) {
            final MenuItem menuItem = (MenuItem)itemGroup.items.elementAt(i);
            // Each row keeps a back reference to its group, which selectGroupItem reads.
            menuItem.group = itemGroup;
            this.items.addElement(menuItem);
        }
        this.updateItemCount();
        this.repaint();
    }
    
    public final void addRows(final Image[] icons, final String[] labels) {
        // One row is made per index up to the longer array; null or missing entries simply add no
        // cell for that side. Each row goes through addItem, so each one repaints.
        for (int count = TextUtils.max((icons != null) ? icons.length : 0, (labels != null) ? labels.length : 0), i = 0; i < count; ++i) {
            final MenuItem menuItem = new MenuItem();
            if (icons != null && i < icons.length && icons[i] != null) {
                menuItem.addCell(new ImageCell(icons[i]));
            }
            if (labels != null && i < labels.length && labels[i] != null) {
                menuItem.addCell(new TextCell(labels[i]));
            }
            this.addItem(menuItem);
        }
    }
    
    public final void addText(final String text, final boolean divider) {
        // Bidi is tested on the whole text for the cell's text level, but alignment is chosen per
        // wrapped line. A null text throws on trim.
        final boolean hasBidiChars = TextUtils.hasBidiChars(text);
        final Vector lines = TextUtils.wrapText(text.trim(), createFont(64, 0, 0), this.viewport.width - this.scrollbarWidth());
        // Lines that are blank after trimming are dropped, so blank lines in the text do not
        // become rows.
        for (int size = lines.size(), i = 0; i < size; ++i) {
            if (lines.elementAt(i).toString().trim().length() > 0) {
                final MenuItem menuItem = new MenuItem();
                menuItem.divider = divider;
                final String line = lines.elementAt(i).toString();
                final TextCell textCell = new TextCell(line, hasBidiChars ? 1 : 0);
                textCell.alignment = (TextUtils.hasBidiChars(line) ? 1 : 0);
                menuItem.addCell(textCell);
                this.items.addElement(menuItem);
            }
        }
        this.updateItemCount();
        this.repaint();
    }
    
    /**
     * The wrapped lines are inserted in their order from index on (items.size() - sizeBefore
     * counts the lines inserted so far). index must not exceed the current size.
     */
    public final void insertText(final int index, final String text) {
        final boolean hasBidiChars = TextUtils.hasBidiChars(text);
        // Wraps to the viewport width minus the scrollbar, the same width addText uses.
        final Vector lines = TextUtils.wrapText(text.trim(), createFont(64, 0, 0), this.viewport.width - this.scrollbarWidth());
        final int sizeBefore = this.items.size();
        for (int size = lines.size(), i = 0; i < size; ++i) {
            if (lines.elementAt(i).toString().trim().length() > 0) {
                final MenuItem menuItem = new MenuItem();
                menuItem.divider = true;
                final String line = lines.elementAt(i).toString();
                final TextCell textCell = new TextCell(line, hasBidiChars ? 1 : 0);
                textCell.alignment = (TextUtils.hasBidiChars(line) ? 1 : 0);
                menuItem.addCell(textCell);
                // Example: index 3 with 10 rows before: the first line goes to 3, the size becomes
                // 11, so the next goes to 4, keeping the lines in order.
                this.items.insertElementAt(menuItem, index + this.items.size() - sizeBefore);
            }
        }
        this.updateItemCount();
        this.repaint();
    }
    
    /**
     * The index is checked against itemCount from the last update. Any failure is wrapped in an
     * IOException and rethrown unchecked. After removal the scroll offset moves back one unless
     * the selection is at the top of the window, then moveUp runs.
     * Both happen only when the removed row was above the selection, or was the selected last row.
     */
    public final void removeItem(final int index) {
        try {
            try {
                // The range is checked against itemCount from the last update, not the live vector
                // size.
                if (index <= -1 || this.items == null || this.itemCount <= index) {
                    throw new IOException("Index out of range");
                }
                this.items.removeElementAt(index);
                this.updateItemCount();
                // Example: selection 5, offset 3, remove row 2. The offset drops to 2 and moveUp
                // moves the selection to 4, which is the same row as before because everything
                // after row 2 shifted up by one.
                if (index < this.selectedIndex || this.selectedIndex == this.itemCount) {
                    if (this.selectedIndex != this.scrollOffset && this.scrollOffset > 0) {
                        --this.scrollOffset;
                    }
                    this.moveUp();
                }
            }
            catch (Exception ex) {
                // Wrapping in IOException keeps only the text of the original exception.
                throw new IOException(ex + "");
            }
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }
    
    public final void showValuesOnly() {
        // Stays on for the life of the screen; nothing shown here clears it apart from resetState.
        this.valuesOnly = true;
    }
    
    public final void setHeader(final Image headerImage, final String headerCaption) {
        this.headerImage = headerImage;
        this.headerCaption = headerCaption;
        // The header is shown only with both an image and a non-empty caption; either one alone
        // leaves it off.
        this.headerEnabled = (headerImage != null && headerCaption != null && headerCaption.length() > 0);
    }
    
    public final void setFooter(final Image footerImage, final String footerCaption) {
        this.footerEnabled = true;
        this.footerImage = footerImage;
        // A null caption becomes "", so once setFooter has run, paintFooter's image-or-caption
        // test passes even with no image and no text.
        this.footerCaption = ((footerCaption != null) ? footerCaption : "");
    }
    
    public final void setSubTitle(final String subTitle) {
        this.subTitleEnabled = true;
        // Once set, the subtitle stays enabled; passing null only empties the text.
        this.subTitle = ((subTitle != null) ? subTitle : "");
    }
    
    public final String getSubTitle() {
        return this.subTitle;
    }
    
    public final void setSelected(final int selectedIndex) {
        // Out-of-range values are ignored silently, and the scroll offset is not adjusted, so the
        // selection can lie outside the drawn window until the user moves.
        final int count = this.updateItemCount();
        if (selectedIndex > -1 && count > -1 && selectedIndex < count) {
            this.selectedIndex = selectedIndex;
        }
    }
    
    public final void setScrollOffset(final int scrollOffset) {
        // Same range rule as setSelected; the selection is not moved with the window.
        final int count = this.updateItemCount();
        if (scrollOffset > -1 && count > -1 && scrollOffset < count) {
            this.scrollOffset = scrollOffset;
        }
    }
    
    /**
     * When the selected row's first cell is a field (kind 2), one character is deleted from
     * it. Otherwise one is deleted from the footer field. Exceptions are swallowed.
     */
    public final void deleteChar() {
        try {
            boolean deleted = false;
            final MenuItem selectedItem = this.getSelectedItem();
            if (selectedItem != null && selectedItem.cells != null && selectedItem.cells.size() > 0) {
                // Only the first cell is checked; kind 2 marks a TextField.
                final UiStyle uiStyle = (UiStyle)selectedItem.cells.elementAt(0);
                if (uiStyle != null && uiStyle.kind == 2) {
                    ((TextField)uiStyle).deleteChar();
                    this.repaint();
                    deleted = true;
                }
            }
            if (!deleted && this.footerItem != null) {
                ((TextField)this.footerItem.cells.elementAt(0)).deleteChar();
                this.repaint();
            }
        }
        catch (Exception e) {}
    }
    
    protected final void showNotify() {
        // MIDP calls this when the canvas is shown; paint draws the list only while visible is
        // true.
        this.visible = true;
    }
    
    protected final void hideNotify() {
        this.visible = false;
    }
    
    public final void requestScroll() {
        // Sets the flag before starting the timer; startScrolling does nothing if a timer already
        // exists.
        this.scrollRequested = true;
        this.startScrolling();
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    public final MenuItem itemAt(final int index) {
        MenuItem menuItem = null;
        // Out-of-range or missing rows give null rather than an exception.
        if (index > -1 && this.items != null && index < this.items.size()) {
            menuItem = (MenuItem)this.items.elementAt(index);
        }
        return menuItem;
    }
    
    public final MenuItem getSelectedItem() {
        return this.itemAt(this.selectedIndex);
    }
    
    public final String cellText(final int row, final int cell) {
        // A missing row yields an empty string; a missing cell is left to MenuItem.textAt.
        String text = "";
        final MenuItem item = this.itemAt(row);
        if (item != null) {
            text = item.textAt(cell);
        }
        return text;
    }
    
    public final String getSelectedCellText(final int cell) {
        return this.cellText(this.selectedIndex, cell);
    }
    
    public final int updateItemCount() {
        // Other methods treat -1 as an uninitialised list, so this is the only place that writes
        // the count from the vector.
        this.itemCount = ((this.items != null) ? this.items.size() : -1);
        return this.itemCount;
    }
    
    /**
     * Returns -1 for a row with no cells. Text uses lineHeight, so at least 14; images use their
     * height; fields use getPreferredHeight. On an exception the maximum found so far is returned.
     */
    private int maxCellHeight(final MenuItem menuItem, final int count) {
        int max = -1;
        // height keeps the previous cell's value when a cell has no image or an unknown kind, so
        // such a cell counts as tall as the cell before it.
        int height = 0;
        try {
            for (int i = 0; i < count; ++i) {
                final UiStyle uiStyle = (UiStyle)menuItem.cells.elementAt(i);
                if (uiStyle != null) {
                    if (uiStyle.kind == 0) {
                        height = MenuScreen.lineHeight(uiStyle.font);
                    }
                    else if (uiStyle.kind == 1) {
                        final Image image = ((ImageCell)uiStyle).image;
                        if (image != null) {
                            height = image.getHeight();
                        }
                    }
                    else if (uiStyle.kind == 2) {
                        height = ((TextField)uiStyle).getPreferredHeight();
                    }
                    if (height > max) {
                        max = height;
                    }
                }
            }
        }
        catch (Exception ex) {
            TextUtils.log("getMaxCellHeight(): " + ex);
        }
        return max;
    }
    
    /**
     * Returns the widest cell, not the sum of cells, or -1 for a row with no cells. Image cells
     * use the image width; any other kind is measured as TextCell text with its font, or the
     * default font when the cell has none. On an exception the maximum found so far is returned.
     */
    private int maxCellWidth(final MenuItem menuItem, final int count) {
        int max = -1;
        try {
            for (int i = 0; i < count; ++i) {
                final UiStyle uiStyle = (UiStyle)menuItem.cells.elementAt(i);
                if (uiStyle != null) {
                    if (uiStyle.kind == 1) {
                        final Image image = ((ImageCell)uiStyle).image;
                        if (image == null) {
                            continue;
                        }
                        final int width = image.getWidth();
                        if (width <= max) {
                            continue;
                        }
                        max = width;
                    }
                    else {
                        final String text = ((TextCell)uiStyle).text;
                        if (text == null) {
                            continue;
                        }
                        Font font = uiStyle.font;
                        if (font == null) {
                            font = Font.getDefaultFont();
                        }
                        final int stringWidth = font.stringWidth(text);
                        if (stringWidth <= max) {
                            continue;
                        }
                        max = stringWidth;
                    }
                }
            }
        }
        catch (Exception ex) {
            TextUtils.log("getMaxCellWidth(): " + ex);
        }
        return max;
    }
    
    private int drawCellImage(final Graphics graphics, final ImageCell imageCell, final int x, final int y, final int rowHeight, final boolean standalone, final boolean lastCell) {
        // Starting at -padding makes a cell without an image return 0, so it adds no width to the
        // row.
        int width = -MenuScreen.padding;
        int viewportWidth = this.viewport.width;
        if (imageCell.image != null) {
            try {
                width = imageCell.image.getWidth();
                // Centres the image in the row. Example: row 20 and image 10 give (20 - 10) / 2 +
                // 1 = 6, so the top is y + padding + 6.
                final int imageY = y + MenuScreen.padding + ((rowHeight > imageCell.image.getHeight()) ? ((rowHeight - imageCell.image.getHeight()) / 2 + 1) : 0);
                // Fits when the image plus its padding ends before the viewport's right edge from
                // x.
                final boolean fits = viewportWidth > imageCell.image.getWidth() + MenuScreen.padding + x;
                // The cell alignment applies only to the last cell, and only when the image
                // fits; otherwise the image follows textAlignMode. Anchor 20 is TOP|LEFT, 24
                // TOP|RIGHT, 17 TOP|HCENTER.
                if (lastCell && fits) {
                    switch (imageCell.alignment) {
                        case 0: {
                            if (MenuScreen.textAlignMode == 0) {
                                graphics.drawImage(imageCell.image, x + MenuScreen.padding, imageY, 20);
                                break;
                            }
                            graphics.drawImage(imageCell.image, MenuScreen.padding + this.scrollbarOffset(standalone), imageY, 20);
                            break;
                        }
                        case 1: {
                            if (MenuScreen.textAlignMode == 0) {
                                graphics.drawImage(imageCell.image, viewportWidth - MenuScreen.padding - this.scrollbarOffset(standalone), imageY, 24);
                                break;
                            }
                            if (MenuScreen.textAlignMode == 1) {
                                graphics.drawImage(imageCell.image, this.viewport.right - MenuScreen.padding, imageY, 24);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (MenuScreen.textAlignMode == 0) {
                                // Centres between x and the right edge. Example: width 176 and x
                                // 40 give 176 - 68 = 108, midway between 40 and 176.
                                graphics.drawImage(imageCell.image, viewportWidth - (viewportWidth - x) / 2, imageY, 17);
                                break;
                            }
                            graphics.drawImage(imageCell.image, (viewportWidth - x) / 2, imageY, 17);
                            break;
                        }
                    }
                }
                else {
                    switch (MenuScreen.textAlignMode) {
                        case 0: {
                            graphics.drawImage(imageCell.image, x + MenuScreen.padding, imageY, 20);
                            break;
                        }
                        case 1: {
                            // In right-to-left mode x counts from the right edge, so the image's
                            // right side sits padding + x from the viewport's right.
                            graphics.drawImage(imageCell.image, viewportWidth - MenuScreen.padding - x, imageY, 24);
                            break;
                        }
                    }
                }
            }
            catch (Exception ex) {
                TextUtils.log("drawImage(): " + ex);
            }
        }
        return width + MenuScreen.padding;
    }
    
    /**
     * y is the row top and width the width given to this text. Returns the text width when it
     * fits, otherwise width, plus padding.
     */
    private int drawCellText(final Graphics graphics, final TextCell textCell, final int x, final int y, final int width, final int rowHeight, final boolean selected, final boolean standalone, final boolean lastCell) {
        int stringWidth = -1;
        final int viewportWidth = this.viewport.width;
        final int textLevel = textCell.textLevel;
        int fits = 1;
        try {
            String text;
            // Source text precedence: value part first, then segment 0, then the full text.
            if (this.valuesOnly) {
                text = TextUtils.getValuePart(textCell.text);
            }
            else if (this.segmentMode) {
                text = TextUtils.getSegment(textCell.text, 0);
            }
            else {
                text = textCell.text;
            }
            graphics.setFont(textCell.font);
            stringWidth = textCell.font.stringWidth(text);
            // Text exactly as wide as the cell counts as not fitting, which triggers the marquee
            // or truncation.
            fits = ((width > stringWidth) ? 1 : 0);
            // Selected rows use one fixed text colour over the accent fill; other rows use the
            // cell's foreground.
            graphics.setColor(selected ? 16777215 : textCell.foreground);
            int drawLevel;
            // Selected text that does not fit switches to marquee mode. scrollRequested tells the
            // scroll timer to keep repainting. Bidi text is reordered here, and level -2 stops
            // drawText from reordering it again.
            if (selected) {
                if (fits != 0) {
                    this.scrollRequested = false;
                    drawLevel = textLevel;
                }
                else {
                    // Selected text wider than the cell: show a scrolling fragment
                    this.textCharCount = text.length();
                    // The character count is taken before bidi reordering and fragmenting, since
                    // textFragment indexes the full text with it.
                    this.scrollRequested = true;
                    if (this.bidiEnabled && TextUtils.hasBidiChars(text)) {
                        drawLevel = -2;
                        text = TextUtils.reorderBidi(text, (byte)textCell.textLevel);
                    }
                    else {
                        drawLevel = textLevel;
                    }
                    text = this.textFragment(text, width, textCell.font);
                }
            }
            else {
                drawLevel = textLevel;
                if (fits == 0) {
                    // Unselected rows that do not fit are cut rather than scrolled.
                    text = this.truncateText(text, textCell.font, width);
                }
            }
            // Centres one line in the row. Example: top 0, padding 4, row 20, line 14 gives textY = 7.
            final int textY = y + MenuScreen.padding + rowHeight / 2 - MenuScreen.lineHeight(textCell.font) / 2;
            if (lastCell && fits != 0) {
                switch (textCell.alignment) {
                    case 0: {
                        if (MenuScreen.textAlignMode == 0) {
                            // Anchors 4, 8 and 1 are Graphics.LEFT, RIGHT and HCENTER, combined
                            // with TOP (0x10).
                            this.drawText(graphics, text, drawLevel, x + MenuScreen.padding, textY, 4 | 0x10);
                            break;
                        }
                        this.drawText(graphics, text, drawLevel, x + MenuScreen.padding + this.scrollbarOffset(standalone), textY, 4 | 0x10);
                        break;
                    }
                    case 1: {
                        if (MenuScreen.textAlignMode == 1) {
                            this.drawText(graphics, text, drawLevel, viewportWidth - x - MenuScreen.padding, textY, 8 | 0x10);
                            break;
                        }
                        this.drawText(graphics, text, drawLevel, viewportWidth - MenuScreen.padding - this.scrollbarOffset(standalone), textY, 8 | 0x10);
                        break;
                    }
                    case 2: {
                        if (MenuScreen.textAlignMode == 0) {
                            // Centres the text in the span from x to the right edge, shifted 2
                            // pixels right.
                            this.drawText(graphics, text, drawLevel, viewportWidth - (viewportWidth - x) / 2 + 2, textY, 1 | 0x10);
                            break;
                        }
                        this.drawText(graphics, text, drawLevel, (viewportWidth - x) / 2 + 2, textY, 1 | 0x10);
                        break;
                    }
                }
            }
            else {
                switch (MenuScreen.textAlignMode) {
                    case 0: {
                        this.drawText(graphics, text, drawLevel, x + MenuScreen.padding, textY, 4 | 0x10);
                        break;
                    }
                    case 1: {
                        this.drawText(graphics, text, drawLevel, viewportWidth - MenuScreen.padding - x, textY, 8 | 0x10);
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            TextUtils.log("drawText(): " + ex);
        }
        return ((fits != 0) ? stringWidth : width) + MenuScreen.padding;
    }
    
    /**
     * drawingField stops drawText from cutting the field's text to the screen-width character
     * limit; the finally block restores it. The returned width is assigned by drawItem, not added.
     */
    private int drawCellField(final TextField textField, final int x, final int y, final boolean editing) {
        final int right = this.viewport.width - MenuScreen.padding;
        int fieldWidth = 0;
        this.drawingField = true;
        try {
            // Example: viewport 176, padding 4, x 4 and scrollbar 9 give 172 - 4 - 9 = 159 pixels
            // for the field, whether or not the list overflows.
            fieldWidth = right - x - this.scrollbarWidth();
            this.backBuffer.setFont(textField.font);
            textField.setEditing(editing);
            // In right-to-left mode the scrollbar sits on the left, so the field starts after it.
            textField.paint(this, (MenuScreen.textAlignMode == 0) ? x : (x + this.scrollbarWidth()), y, fieldWidth);
        }
        finally {
            this.drawingField = false;
        }
        return fieldWidth;
    }
    
    /**
     * Width each text cell may use. Every image cell removes its width plus two paddings, and the
     * rest is split evenly among the non-image cells with one padding between them. Example: 167
     * pixels, one 16-pixel image and two text cells with padding 4 give (167 - 24 - 4) / 2 = 69. A
     * result of 0 or less falls back to the width of "WM" in the default font, and a null row
     * gives -1.
     */
    private int computeTextWidth(final MenuItem menuItem, int width) {
        int cellWidth = -1;
        if (menuItem != null) {
            int imageCount = 0;
            for (int i = 0; i < menuItem.cells.size(); ++i) {
                final UiStyle uiStyle = (UiStyle)menuItem.cells.elementAt(i);
                if (uiStyle.kind == 1) {
                    ++imageCount;
                    if (((ImageCell)uiStyle).image != null) {
                        width -= ((ImageCell)uiStyle).image.getWidth() + 2 * MenuScreen.padding;
                    }
                }
            }
            final int textCount = menuItem.cells.size() - imageCount;
            if (textCount < 2) {
                cellWidth = width;
            }
            else {
                cellWidth = (width - (textCount - 1) * MenuScreen.padding) / textCount;
            }
            if (cellWidth <= 0) {
                cellWidth = createFont(0, 0, 0).stringWidth("WM");
            }
        }
        return cellWidth;
    }
    
    /**
     * Draws one row at (x, y) and stores its bounds for pointer hit tests. The background and
     * divider use maxCellHeight + 2 × padding, but only maxCellHeight + padding is returned; the
     * callers add the second padding.
     */
    protected final int drawItem(final Graphics graphics, final int x, final int y, final int[] dividerColors, final MenuItem menuItem, final boolean selected) {
        int cellX = 0;
        int maxCellHeight = 0;
        final int viewportWidth = this.viewport.width;
        // The first cell is read before the null test, and its kind and colours decide how the row
        // is filled.
        final UiStyle uiStyle = (UiStyle)menuItem.cells.elementAt(0);
        if (menuItem.cells != null) {
            final int size = menuItem.cells.size();
            maxCellHeight = this.maxCellHeight(menuItem, size);
            final boolean imageOnly = size == 1 && uiStyle.kind == 1;
            int[] fillColors = null;
            boolean filled = true;
            if (selected) {
                // Selected rows get the accent colours, except an image-only row on a plain
                // background, which keeps its own colours.
                fillColors = (imageOnly ? (this.plainBackground ? menuItem.colors : MenuScreen.themeAccent) : MenuScreen.themeAccent);
                // The only unfilled case: a selected image-only row on a plain background, so the
                // image is shown without a highlight.
                filled = (!imageOnly || !this.plainBackground);
            }
            else {
                fillColors = (this.plainBackground ? menuItem.colors : uiStyle.colors);
            }
            // Header and subtitle rows have no colours of their own: they take their cell's.
            if (fillColors == null) {
                fillColors = uiStyle.colors;
            }
            int fillHeight = maxCellHeight + MenuScreen.padding * 2;
            // In the popup, the fill is cut one pixel above the viewport bottom so the border
            // stays visible.
            if (this.inlineMode && y + fillHeight >= this.viewport.bottom) {
                fillHeight = this.viewport.bottom - y - 1;
            }
            // Field rows are never filled here; plain rows are filled only when selected.
            if (2 != uiStyle.kind && (!menuItem.plain || selected) && filled) {
                switch (MenuScreen.textAlignMode) {
                    case 0: {
                        if (!this.contentOverflows()) {
                            drawStyledRect(graphics, x, y, viewportWidth, fillHeight, fillColors, menuItem.fillStyle);
                            break;
                        }
                        drawStyledRect(graphics, x, y, viewportWidth - this.scrollbarWidth(), fillHeight, fillColors, menuItem.fillStyle);
                        break;
                    }
                    case 1: {
                        if (!this.contentOverflows()) {
                            drawStyledRect(graphics, x, y, viewportWidth, fillHeight, fillColors, menuItem.fillStyle);
                            break;
                        }
                        drawStyledRect(graphics, x + this.scrollbarWidth(), y, viewportWidth - this.scrollbarWidth(), fillHeight, fillColors, menuItem.fillStyle);
                        break;
                    }
                }
            }
            // Standalone rows (header, subtitle, footer, sub-footer field) get a full-width fill
            // in their first cell's colours, on top of any earlier fill.
            if (!menuItem.plain && menuItem.standalone) {
                drawStyledRect(graphics, x, y, viewportWidth, fillHeight, uiStyle.colors, menuItem.fillStyle);
            }
            // 9 is the scrollbar width, subtracted only when the list overflows.
            final int textWidth = this.computeTextWidth(menuItem, viewportWidth - (this.contentOverflows() ? 9 : 0));
            for (int i = 0; i < menuItem.cells.size(); ++i) {
                final UiStyle uiStyle2 = (UiStyle)menuItem.cells.elementAt(i);
                final boolean lastCell = i == menuItem.cells.size() - 1;
                switch (uiStyle2.kind) {
                    case 0: {
                        // Each text and image cell returns its width plus padding, which moves
                        // cellX to the next cell.
                        cellX += this.drawCellText(graphics, (TextCell)uiStyle2, this.textInset + x + cellX, y, textWidth, maxCellHeight, selected, menuItem.standalone, lastCell);
                        break;
                    }
                    case 1: {
                        cellX += this.drawCellImage(graphics, (ImageCell)uiStyle2, x + cellX, y, maxCellHeight, menuItem.standalone, lastCell);
                        break;
                    }
                    case 2: {
                        // A field takes the rest of the row, so cellX is replaced by its width,
                        // not added to.
                        cellX = this.drawCellField((TextField)uiStyle2, x + MenuScreen.padding, y + 1, selected);
                        break;
                    }
                }
            }
            final int dividerY = y + maxCellHeight + MenuScreen.padding * 2;
            // Selected rows draw no divider, and dividers within 2 pixels of the viewport bottom
            // are dropped.
            if (menuItem.divider && !selected && dividerY < this.viewport.bottom - 2) {
                switch (MenuScreen.textAlignMode) {
                    case 0: {
                        if (!this.contentOverflows()) {
                            TextUtils.drawStackedLines(graphics, x, dividerY, viewportWidth, dividerY, dividerColors);
                            break;
                        }
                        TextUtils.drawStackedLines(graphics, x, dividerY, viewportWidth - (menuItem.standalone ? 0 : (this.scrollbarWidth() + 1)), dividerY, dividerColors);
                        break;
                    }
                    case 1: {
                        if (!this.contentOverflows()) {
                            TextUtils.drawStackedLines(graphics, x, dividerY, viewportWidth, dividerY, dividerColors);
                            break;
                        }
                        TextUtils.drawStackedLines(graphics, x + (menuItem.standalone ? 0 : this.scrollbarWidth()), dividerY, viewportWidth, dividerY, dividerColors);
                        break;
                    }
                }
            }
            // Bounds are created once per row and then updated in place on later paints.
            if (menuItem.bounds == null) {
                menuItem.bounds = new Bounds(x, y, viewportWidth, y + maxCellHeight + MenuScreen.padding);
            }
            else {
                menuItem.bounds.setBounds(x, y, viewportWidth, y + maxCellHeight + MenuScreen.padding);
            }
        }
        return maxCellHeight + MenuScreen.padding;
    }
    
    protected final void paintHeader(final Graphics graphics) {
        // Without a header the rows start at the top; the subtitle adds its rows from here.
        this.contentTop = 0;
        if (this.headerEnabled) {
            try {
                final Font font = createFont(0, 0, 0);
                final MenuItem menuItem = new MenuItem();
                menuItem.fillStyle = 10;
                menuItem.standalone = true;
                menuItem.divider = false;
                menuItem.plain = false;
                menuItem.addCell(new ImageCell(this.headerImage, MenuScreen.themeHeader));
                final TextCell textCell = new TextCell(this.headerCaption, MenuScreen.themeHeader, font, 16777215, -1);
                textCell.alignment = 2;
                menuItem.addCell(textCell);
                // drawItem returns tallest cell + padding, so contentTop becomes tallest + 2 ×
                // padding. Example: a 16-pixel image and padding 4 give 24.
                this.contentTop = MenuScreen.padding + this.drawItem(graphics, 0, 0, new int[] { MenuScreen.themeBorder[1] }, menuItem, false);
                // Provisional; paintSubTitle, paintFooter and paintSubFooter each recompute
                // viewportHeight after this.
                this.viewportHeight = this.viewport.height - this.contentTop;
            }
            catch (Exception ex) {
                TextUtils.log("paintHeader(): " + ex);
            }
        }
    }
    
    /**
     * One standalone row per wrapped subtitle line, with contentTop moving down after each. alignment
     * overrides the alignment; -1 takes it from the bidi test. Not drawn in inline mode.
     */
    protected final void paintSubTitle(final Graphics graphics, final int alignment) {
        if (this.subTitleEnabled && !this.inlineMode) {
            try {
                final Font font = createFont(0, 0, 8);
                final boolean hasBidiChars = TextUtils.hasBidiChars(this.subTitle);
                final Vector lines = TextUtils.wrapText(this.subTitle, font, this.viewport.width - this.scrollbarWidth());
                final int startTop = this.contentTop;
                for (int size = lines.size(), i = 0; i < size; ++i) {
                    final MenuItem menuItem = new MenuItem();
                    menuItem.fillStyle = 12;
                    menuItem.standalone = true;
                    menuItem.divider = false;
                    menuItem.plain = false;
                    final TextCell textCell = new TextCell(lines.elementAt(i).toString(), MenuScreen.themeRowSelected, font, 16777215, hasBidiChars ? 1 : 0);
                    textCell.alignment = ((alignment != -1) ? alignment : (hasBidiChars ? 1 : 0));
                    menuItem.addCell(textCell);
                    // headerHeight keeps only the last line's height, while contentTop accumulates
                    // all lines.
                    this.headerHeight = MenuScreen.padding + this.drawItem(graphics, 0, this.contentTop, MenuScreen.themeBorder, menuItem, false);
                    this.contentTop += this.headerHeight;
                }
                // With a header, viewportHeight + startTop restores the full viewport height
                // before the subtitle lines are subtracted.
                this.viewportHeight = (this.headerEnabled ? (this.viewportHeight + startTop) : this.viewport.height) - this.contentTop;
            }
            catch (Exception ex) {
                TextUtils.log("paintSubTitle(): " + ex);
            }
        }
    }
    
    /**
     * The footer text field is drawn just above the footer, always in editing state. Its height
     * comes from getPreferredHeight.
     */
    protected final void paintSubFooter(final Graphics graphics) {
        if (this.footerItem != null && !this.inlineMode) {
            try {
                this.footerItem.standalone = true;
                final TextField textField = (TextField)this.footerItem.cells.elementAt(0);
                textField.setEditing(true);
                this.subFooterHeight = textField.getPreferredHeight();
                // The extra padding leaves a gap between the last row and the field.
                this.viewportHeight = this.viewport.height - this.contentTop - this.footerHeight - this.subFooterHeight - MenuScreen.padding;
                // Drawn as selected, so the field row gets the accent fill and its field is in
                // editing state.
                this.drawItem(graphics, 0, this.viewport.height - this.footerHeight - this.subFooterHeight, MenuScreen.themeBorder, this.footerItem, true);
            }
            catch (Exception ex) {
                TextUtils.log("paintSubFooter(): " + ex);
            }
        }
    }
    
    protected final void paintFooter(final Graphics graphics) {
        if (this.footerEnabled && (this.footerImage != null || this.footerCaption != null)) {
            try {
                final Font font = createFont(0, 0, 0);
                final MenuItem menuItem = new MenuItem();
                menuItem.standalone = true;
                menuItem.divider = false;
                menuItem.plain = false;
                menuItem.addCell(new ImageCell(this.footerImage, MenuScreen.themeFooter));
                final TextCell textCell = new TextCell(this.footerCaption, MenuScreen.themeFooter, font, 16777215, TextUtils.hasBidiChars(this.footerCaption) ? 1 : 0);
                // The caption follows the layout direction, not the bidi test used for its text
                // level.
                textCell.alignment = ((MenuScreen.textAlignMode == 1) ? 1 : 0);
                menuItem.addCell(textCell);
                int lineHeight = MenuScreen.lineHeight(font);
                if (this.footerImage != null) {
                    lineHeight = Math.max(this.footerImage.getHeight(), lineHeight);
                }
                // Example: padding 4, a 14-pixel line and an 18-pixel image give 2 × 4 + 18 = 26.
                this.footerHeight = 2 * MenuScreen.padding + lineHeight;
                this.viewportHeight = this.viewport.height - this.contentTop - this.footerHeight;
                // contentTop + viewportHeight equals viewport.height - footerHeight, so the footer
                // sits at the bottom of the viewport.
                this.drawItem(graphics, 0, this.contentTop + this.viewportHeight, MenuScreen.themeBorder, menuItem, false);
            }
            catch (Exception ex) {
                TextUtils.log("paintFooter(): " + ex);
            }
        }
    }
    
    /**
     * Draws rows from firstVisible while the height used so far plus the previous row's height
     * fits in viewportHeight plus padding. visibleEnd ends one past the last row drawn;
     * moveDown, moveUp and the scrollbar depend on that value.
     */
    private void paintMenu(final int firstVisible, final int selected) {
        int usedHeight = 0;
        int rowHeight = 0;
        try {
            this.backBuffer.setColor(16777215);
            final int left = this.viewport.left;
            final int top = this.viewport.top;
            this.visibleEnd = firstVisible;
            // The test uses the previous row's height as a guess for the next one. Example:
            // viewportHeight 100, padding 4 and rows 24 high: rows start at 0, 24, 48 and 72; then
            // 96 + 24 > 104 stops the loop, leaving visibleEnd at 4.
            for (int size = this.items.size(); usedHeight + rowHeight <= this.viewportHeight + MenuScreen.padding && this.visibleEnd < size; usedHeight += rowHeight, ++this.visibleEnd) {
                final MenuItem menuItem = (MenuItem)this.items.elementAt(this.visibleEnd);
                rowHeight = MenuScreen.padding + this.drawItem(this.backBuffer, left, top + this.contentTop + usedHeight, MenuScreen.themeBorder, menuItem, this.visibleEnd == selected);
            }
        }
        catch (Exception ex) {
            TextUtils.log("paintMenu(): " + ex);
        }
        // The scrollbar is drawn after the rows so it lies over them, using the visibleEnd just
        // recorded.
        this.paintScroller();
    }
    
    /**
     * Estimates overflow without measuring every row. It takes the height of the middle item as
     * typical and needs more than two items, otherwise it uses a row height of 1. Overflow is only
     * reported with the scrollbar enabled. Example: 10 items of height 14 with padding 4 overflow when the
     * viewport is shorter than 220, as each row takes two paddings.
     */
    private boolean contentOverflows() {
        // The middle row is the sample; Math.max keeps the index at least 1.
        final MenuItem menuItem = (this.itemCount > 2) ? ((MenuItem)this.items.elementAt(Math.max(this.items.size() / 2, 1))) : null;
        return this.scrollbarEnabled && this.viewport.height < this.itemCount * (((menuItem != null) ? this.maxCellHeight(menuItem, menuItem.cells.size()) : 1) + 2 * MenuScreen.padding);
    }
    
    private int scrollbarWidth() {
        return this.scrollbarEnabled ? 9 : 0;
    }
    
    private int scrollbarOffset(final boolean standalone) {
        // Standalone rows (header, subtitle, footer) span the full width, so they ignore the
        // scrollbar space.
        return standalone ? 0 : this.scrollbarWidth();
    }
    
    /**
     * Scrollbar 9 pixels wide, on the right in left-to-right mode and on the left otherwise. The
     * thumb length is proportional to the rows drawn by the last paintMenu (visibleEnd -
     * scrollOffset), with a minimum of 10. Its position is proportional to scrollOffset, clamped
     * so it stays above the track end. Example: a 150-pixel track with 20 items and 8 shown from
     * offset 4 gives a 60-pixel thumb starting 30 pixels down.
     */
    private void paintScroller() {
        try {
            if (!this.scrollbarEnabled || this.itemCount < 2) {
                return;
            }
            final int outlineColor = 7039859;
            final int innerColor = 12961230;
            final int trackColor = 11908533;
            final int[] thumbColors = { 547468, 1088759 };
            final int gripColor = 1689079;
            // In the popup the track runs inside the border; otherwise it runs between the header
            // area and the footer plus sub-footer.
            final int trackTop = this.inlineMode ? (this.viewport.top + 1) : this.contentTop;
            final int trackBottom = (!this.inlineMode) ? (this.viewport.height - this.footerHeight - this.subFooterHeight - 1) : (this.viewport.bottom - 1);
            final int halfMinThumb = 5;
            int trackX = 0;
            switch (MenuScreen.textAlignMode) {
                case 0: {
                    // Left-to-right: the track's 9 pixels end one pixel inside the viewport's
                    // right edge.
                    trackX = this.viewport.left + this.viewport.width - 1 - 9;
                    break;
                }
                case 1: {
                    trackX = this.viewport.left + (this.inlineMode ? 1 : 0);
                    break;
                }
            }
            // Nothing is drawn when the list starts at row 0 and every row was drawn.
            if (this.scrollOffset == 0 && this.itemCount <= this.visibleEnd) {
                return;
            }
            final int trackHeight = trackBottom - trackTop - 1;
            final int thumbLength = TextUtils.max(trackHeight * (this.visibleEnd - this.scrollOffset) / this.itemCount, 2 * halfMinThumb);
            // The thumb top is clamped so that at least two half-thumbs of track remain below it.
            final int thumbTop = 1 + TextUtils.min(trackBottom - 2 * halfMinThumb, trackTop + trackHeight * this.scrollOffset / this.itemCount);
            this.backBuffer.setColor(trackColor);
            this.backBuffer.fillRect(trackX, trackTop, 9, trackHeight);
            drawStyledRect(this.backBuffer, trackX, thumbTop + 1, 9, thumbLength - 2, thumbColors, 10);
            this.backBuffer.setColor(outlineColor);
            this.backBuffer.drawRect(trackX, trackTop, 9, trackHeight + 1);
            this.backBuffer.drawRect(trackX + 2, thumbTop + 1, 5, thumbLength - 2);
            this.backBuffer.setColor(innerColor);
            this.backBuffer.drawRect(trackX + 1, trackTop + 1, 7, trackHeight - 1);
            final int gripY = thumbTop + thumbLength / 2;
            final int gripLeft = trackX + 3;
            final int gripRight = trackX + 9 - 3;
            final int gripCount = 6;
            for (int i = 0; i < gripCount; ++i) {
                TextUtils.drawColoredLine(this.backBuffer, gripLeft, gripY + 3 * i - gripCount, gripRight, gripY + 3 * i - gripCount, gripColor);
            }
        }
        catch (Exception ex) {
            TextUtils.log("paintScroller(): " + ex);
        }
    }
    
    public final void paintSoftKeys(final Graphics graphics, final int width, final int height, final String leftLabel, final String centerLabel, final String rightLabel) {
        // BlackBerry handsets get no painted soft-key bar.
        if (HandsetCanvas.isBlackBerry) {
            return;
        }
        // All three areas share the bar height taken from the left area.
        final int barHeight = this.leftKeyArea.bottom - this.leftKeyArea.top;
        drawStyledRect(graphics, 0, height - barHeight, width, barHeight, MenuScreen.themeHeader, 10);
        TextUtils.drawStackedLines(graphics, 0, height - barHeight + 1, width, height - barHeight + 1, new int[] { 16777215, 0 });
        graphics.setFont(MenuScreen.titleFont);
        // The pressed key's label uses the first accent colour until the next paint resets
        // pressedKey.
        final int pressedColor = MenuScreen.themeAccent[0];
        // Centres the title font vertically in the bar.
        final int labelY = height - barHeight + (barHeight - MenuScreen.titleFont.getHeight()) / 2;
        graphics.setColor((this.pressedKey == HandsetCanvas.keyLeftSoft) ? pressedColor : 16777215);
        this.drawText(graphics, leftLabel, TextUtils.hasBidiChars(leftLabel) ? 1 : 0, this.leftKeyArea.left + MenuScreen.padding, labelY, 0x10 | 0x4);
        graphics.setColor((this.pressedKey == HandsetCanvas.keyFire) ? pressedColor : 16777215);
        // The centre label is centred in its area by subtracting half its string width.
        this.drawText(graphics, centerLabel, TextUtils.hasBidiChars(centerLabel) ? 1 : 0, this.centerKeyArea.left + (this.centerKeyArea.right - this.centerKeyArea.left) / 2 - MenuScreen.titleFont.stringWidth(centerLabel) / 2, labelY, 0x10 | 0x4);
        graphics.setColor((this.pressedKey == HandsetCanvas.keyRightSoft) ? pressedColor : 16777215);
        this.drawText(graphics, rightLabel, TextUtils.hasBidiChars(rightLabel) ? 1 : 0, this.rightKeyArea.right - MenuScreen.padding, labelY, 0x10 | 0x8);
    }
    
    public final void paintBackground(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Without double buffering the target is cleared first, because the Graphics is the screen
        // itself.
        if (!this.doubleBuffered) {
            graphics.setColor(16777215);
            graphics.fillRect(x, y, width, height);
        }
        // The image is loaded on demand; a missing image or one smaller than the content area
        // leaves the field null, so the next call tries again.
        if (this.backgroundImage == null && !HandsetCanvas.isBlackBerry) {
            this.backgroundImage = TextUtils.loadIcon("/icons/background.png");
            if (this.backgroundImage == null || MenuScreen.screenWidth > this.backgroundImage.getWidth() || MenuScreen.contentHeight > this.backgroundImage.getHeight()) {
                this.backgroundImage = null;
            }
        }
        if (this.backgroundImage != null) {
            // A background image overrides the plain-background setting for this screen.
            this.plainBackground = false;
            graphics.setClip(x, y, width, height);
            // Anchor 36 is Graphics.BOTTOM | LEFT, so the image's bottom-left corner sits at the
            // bottom-left of the area.
            graphics.drawImage(this.backgroundImage, x, y + height, 36);
            graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.contentHeight);
        }
        else {
            MenuItem menuItem = null;
            if (this.items != null && this.items.size() > 0) {
                menuItem = (MenuItem)this.items.elementAt(0);
            }
            // Without a background image, the first row's fill style and colours are reused,
            // falling back to style 10 and the theme gradient.
            final int fillStyle = (menuItem != null) ? menuItem.fillStyle : 10;
            final int[] colors = (menuItem != null && menuItem.colors != null) ? menuItem.colors : MenuScreen.themeGradient;
            switch (MenuScreen.themeId) {
                case 0: {
                    if (this.plainBackground) {
                        drawStyledRect(graphics, this.viewport.left, this.viewport.top, this.viewport.right - this.viewport.left, this.viewport.bottom - this.viewport.top, colors, fillStyle);
                        return;
                    }
                    final int largeSize = 155;
                    int outerSize;
                    // Theme 0 draws a ring in the lower-left corner. Example: an area over 155
                    // pixels each way gives a 155 circle shifted 31 pixels left and down, with a
                    // 77-pixel filled centre.
                    if (width > largeSize && height > largeSize) {
                        outerSize = largeSize;
                        graphics.setColor(15461355);
                    }
                    else {
                        outerSize = Math.min(115, Math.min(width, height));
                        graphics.setColor(16053492);
                    }
                    final int shift = outerSize / 5;
                    final int circleX = x - shift;
                    final int circleY = y + height - outerSize + shift;
                    graphics.fillArc(circleX, circleY, outerSize, outerSize, 0, 360);
                    graphics.setColor(16777215);
                    final int innerSize = outerSize / 2;
                    graphics.fillArc(circleX + innerSize / 2, circleY + innerSize / 2, innerSize, innerSize, 0, 360);
                    break;
                }
                case 1: {
                    drawStyledRect(graphics, x, y, width, height, colors, fillStyle);
                    break;
                }
                case 2: {
                    if (this.plainBackground) {
                        drawStyledRect(graphics, this.viewport.left, this.viewport.top, this.viewport.right - this.viewport.left, this.viewport.bottom - this.viewport.top, colors, fillStyle);
                        return;
                    }
                    graphics.setColor(15461355);
                    // Theme 2 draws a 10-pixel grid over the area.
                    final int gridStep = 10;
                    int lineY = y + gridStep;
                    for (int lineX = x + gridStep; lineX < x + width; lineX += gridStep) {
                        graphics.drawLine(lineX, y, lineX, y + height);
                    }
                    while (lineY < y + height) {
                        graphics.drawLine(x, lineY, x + width, lineY);
                        lineY += gridStep;
                    }
                    break;
                }
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        // True only for a full-screen viewport whose size differs from the last paint. lastWidth and
        // lastHeight hold the width and height seen last time. It decides whether field owners are
        // cleared, the off-screen image is reset and the whole screen background is repainted.
        final boolean sizeChanged = this.viewport.width == MenuScreen.screenWidth && this.viewport.height == MenuScreen.contentHeight && this.viewport.lastWidth != this.viewport.width && this.viewport.lastHeight != this.viewport.height;
        this.viewport.lastWidth = this.viewport.width;
        this.viewport.lastHeight = this.viewport.height;
        // A hidden screen skips everything inside, including the ready flag, so input waits until
        // it is painted while visible.
        if (this.visible) {
            this.itemCount = this.updateItemCount();
            // Paint state such as backBuffer, contentTop and visibleEnd is written under the
            // screen's lock.
            synchronized (this) {
                try {
                    // Footer-only mode draws into backBuffer without refreshing it, so it relies
                    // on a buffer set by an earlier paint.
                    if (this.footerOnly) {
                        this.paintFooter(this.backBuffer);
                    }
                    else {
                        if (sizeChanged) {
                            // After a resize, field owners are dropped so fields are reattached
                            // when next painted.
                            for (int i = 0; i < this.itemCount; ++i) {
                                final UiStyle uiStyle = (UiStyle)((MenuItem)this.items.elementAt(i)).cells.elementAt(0);
                                if (uiStyle instanceof TextField) {
                                    ((TextField)uiStyle).owner = null;
                                }
                            }
                            if (this.doubleBuffered) {
                                // On the very first double-buffered paint the off-screen image is
                                // created here, and backBuffer is taken from it just below.
                                if (AppState.offscreenImage == null) {
                                    AppState.offscreenImage = Image.createImage(MenuScreen.screenWidth, MenuScreen.screenHeight);
                                }
                                else {
                                    if (this.backBuffer == null) {
                                        this.backBuffer = (this.doubleBuffered ? AppState.offscreenImage.getGraphics() : graphics);
                                    }
                                    this.backBuffer.setColor(16777215);
                                    this.backBuffer.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                                }
                            }
                        }
                        // backBuffer is cached after the first paint. With double buffering it
                        // draws into AppState.offscreenImage, otherwise into the Graphics passed to this
                        // paint.
                        // Without double buffering it is taken anew on every paint, as that
                        // Graphics is valid only during its paint call.
                        if (this.backBuffer == null || !this.doubleBuffered) {
                            this.backBuffer = ((this.doubleBuffered && AppState.offscreenImage != null) ? AppState.offscreenImage.getGraphics() : graphics);
                        }
                        if (this.backBuffer == null) {
                            throw new IOException("*** Graphics not initialized");
                        }
                        if (sizeChanged) {
                            this.paintBackground(this.backBuffer, 0, 0, MenuScreen.screenWidth, MenuScreen.contentHeight);
                        }
                        else {
                            // Without a background image, the viewport is cleared to a single
                            // solid colour before paintBackground draws its theme.
                            if (this.backgroundImage == null) {
                                drawStyledRect(this.backBuffer, this.viewport.left, this.viewport.top, this.viewport.right - this.viewport.left, this.viewport.bottom - this.viewport.top, new int[] { 16777215 }, 1);
                            }
                            if (this.inlineMode) {
                                this.paintBackground(this.backBuffer, this.viewport.left, this.viewport.top, this.viewport.right - this.viewport.left, this.viewport.bottom - this.viewport.top);
                            }
                            else {
                                this.paintBackground(this.backBuffer, 0, 0, MenuScreen.screenWidth, MenuScreen.contentHeight);
                            }
                        }
                        // Uses header and footer sizes from the previous frame; the paint helpers
                        // below recompute it as they run.
                        this.viewportHeight = this.viewport.height - this.contentTop - this.footerHeight - this.subFooterHeight;
                        // Headers, rows and soft keys are drawn only once a row count has been
                        // taken.
                        if (this.itemCount > -1) {
                            this.paintHeader(this.backBuffer);
                            this.paintSubTitle(this.backBuffer, -1);
                            this.paintFooter(this.backBuffer);
                            this.paintSubFooter(this.backBuffer);
                            this.paintMenu(this.scrollOffset, this.selectedIndex);
                            if (this.inlineMode) {
                                this.viewport.drawBorder(this.backBuffer);
                            }
                            // Labels come from the listener, in the same primary or alternate set
                            // that handleSoftKey fires.
                            this.paintSoftKeys(this.backBuffer, this.getWidth(), this.getHeight(), this.listener.getSoftKeyLabel(MenuScreen.keyLeftSoft, this.useDialogSoftKeys), this.listener.getSoftKeyLabel(MenuScreen.keyFire, this.useDialogSoftKeys), this.listener.getSoftKeyLabel(MenuScreen.keyRightSoft, this.useDialogSoftKeys));
                            this.backBuffer.setColor(0);
                        }
                    }
                }
                catch (Exception ex) {
                    TextUtils.log("paint(): " + ex);
                }
                finally {
                    // Drawing errors are logged rather than thrown, so input is re-enabled and the
                    // buffer copied even after a failed paint.
                    this.ready = true;
                    this.dragReady = true;
                    // The whole off-screen image is copied to the screen at (0, 0).
                    if (this.doubleBuffered && AppState.offscreenImage != null) {
                        graphics.drawImage(AppState.offscreenImage, 0, 0, 20);
                    }
                    this.pressedKey = MenuScreen.keyNone;
                }
            }
        }
        if (this.overlayImage != null) {
            graphics.drawImage(this.overlayImage, this.overlayX, this.overlayY, 20);
        }
    }
    
    /**
     * At the top of the window the list scrolls up with the selection. At index 0 the selection
     * wraps to the last item, with the offset based on visibleEnd from the last paint. Resetting
     * marqueeStart and fragmentStep restarts the marquee for the new row.
     * On an empty list the selection and the offset stay at 0.
     */
    private void moveUp() {
        if (this.selectedIndex > 0 && this.itemCount > -1) {
            this.marqueeStart = -1;
            this.fragmentStep = -1;
            if (this.selectedIndex == this.scrollOffset) {
                --this.scrollOffset;
                --this.selectedIndex;
            }
            else {
                --this.selectedIndex;
            }
        }
        else if (this.selectedIndex == 0 && this.itemCount > 0) {
            // Example: 20 rows and visibleEnd 8 from the last paint at offset 0 give selection 19
            // and offset 12, assuming rows of equal height.
            this.selectedIndex = this.itemCount - 1;
            this.scrollOffset = this.itemCount - this.visibleEnd;
        }
    }
    
    /**
     * When the selection is the last row drawn (visibleEnd - 1), the window scrolls by one. From
     * the last item the selection wraps to the top.
     */
    private void moveDown() {
        if (this.itemCount > -1 && this.selectedIndex < this.itemCount - 1) {
            this.marqueeStart = -1;
            this.fragmentStep = -1;
            // Example: offset 0 and visibleEnd 8 with selection 7 give offset 1 and selection 8.
            if (this.selectedIndex == this.visibleEnd - 1) {
                ++this.scrollOffset;
                this.selectedIndex = this.visibleEnd;
            }
            else {
                ++this.selectedIndex;
            }
        }
        else if (this.selectedIndex == this.itemCount - 1) {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
        }
    }
    
    private int mapKey(final int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        // On iDEN handsets the FIRE game action is mapped to -777, which every caller ignores, and
        // key code -23 is taken as FIRE instead.
        if (HandsetCanvas.isIden) {
            if (gameAction == FIRE) {
                gameAction = -777;
            }
            if (gameAction == 0 && keyCode == -23) {
                gameAction = FIRE;
            }
        }
        return gameAction;
    }
    
    protected final void keyRepeated(final int keyCode) {
        final int gameAction = this.mapKey(keyCode);
        if (gameAction == -777) {
            return;
        }
        // Held keys go only to the selected row's field; list navigation ignores repeats.
        final MenuItem selectedItem = this.getSelectedItem();
        if (selectedItem != null) {
            final TextField inputField = selectedItem.getValue();
            if (inputField != null) {
                inputField.keyRepeated(keyCode, gameAction);
                this.repaint();
            }
        }
    }
    
    /**
     * With useDialogSoftKeys the primary left and right commands fire, otherwise the alternate ones.
     * Fire reports handled only when there is no menuCommand, so keyReleased also reaches its FIRE
     * branch.
     */
    private boolean handleSoftKey(final int keyCode) {
        if (this.listener == null) {
            return false;
        }
        if (keyCode == MenuScreen.keyLeftSoft) {
            if (this.useDialogSoftKeys) {
                if (this.listener.leftCommand != null) {
                    this.listener.onCommand(this.listener.leftCommand, this.returnScreen);
                    return true;
                }
            }
            else if (this.listener.leftAltCommand != null) {
                this.listener.onCommand(this.listener.leftAltCommand, this.returnScreen);
                return true;
            }
        }
        else if (keyCode == MenuScreen.keyRightSoft) {
            if (this.useDialogSoftKeys) {
                if (this.listener.rightCommand != null) {
                    this.listener.onCommand(this.listener.rightCommand, this.returnScreen);
                    return true;
                }
            }
            else if (this.listener.rightAltCommand != null) {
                this.listener.onCommand(this.listener.rightAltCommand, this.returnScreen);
                return true;
            }
        }
        else if (keyCode == MenuScreen.keyFire && this.listener.fireCommand != null) {
            this.listener.onCommand(this.listener.fireCommand, this.returnScreen);
            return this.listener.menuCommand == null;
        }
        return false;
    }
    
    public final void keyPressed(final int keyCode) {
        if (this.listener != null) {
            // pressedKey is recorded for every key, but only the soft keys and fire trigger a
            // repaint to show the highlight.
            this.pressedKey = keyCode;
            if (this.pressedKey == MenuScreen.keyLeftSoft || this.pressedKey == MenuScreen.keyFire || this.pressedKey == MenuScreen.keyRightSoft) {
                this.repaint();
            }
            this.listener.keyPressed(keyCode);
        }
    }
    
    public final void keyReleased(final int keyCode) {
        // Every release is passed to LogForm.onKeySequence before any other handling, even when
        // the screen is not ready.
        LogForm.onKeySequence(keyCode, this);
        // A handled soft key returns without clearing ready or repainting.
        if (this.ready && this.handleSoftKey(keyCode)) {
            return;
        }
        final int gameAction = this.mapKey(keyCode);
        if (gameAction == -777) {
            return;
        }
        if (this.ready) {
            try {
                final MenuItem selectedItem = this.getSelectedItem();
                // A footer field takes the keys in place of the selected row's field, and only
                // when it has a listener.
                if (this.footerItem != null) {
                    final TextField textField = (TextField)this.footerItem.cells.elementAt(0);
                    if (textField.listener != null) {
                        textField.keyPressed(keyCode, gameAction);
                        this.repaint();
                        textField.listener.release();
                    }
                }
                else if (selectedItem != null) {
                    final TextField inputField = selectedItem.getValue();
                    if (inputField != null) {
                        inputField.keyPressed(keyCode, gameAction);
                        this.repaint();
                    }
                }
                // Hidden key sequences: '#', '*', '0' and '#', '*', '1', '2', '3' trigger listener commands
                switch (keyCode) {
                    // backKeyStep and helpKeyStep hold how far each sequence has got: '#' sets both to
                    // 1, and '*' moves a step of 1 to 2 and resets anything else.
                    case KEY_POUND: {
                        this.backKeyStep = 1;
                        this.helpKeyStep = 1;
                        break;
                    }
                    case KEY_STAR: {
                        this.backKeyStep = ((this.backKeyStep == 1) ? 2 : 0);
                        this.helpKeyStep = ((this.helpKeyStep == 1) ? 2 : 0);
                        break;
                    }
                    case KEY_NUM0: {
                        if (this.backKeyStep == 2 && this.listener.backCommand != null) {
                            this.backKeyStep = 0;
                            this.listener.onCommand(this.listener.backCommand, this.returnScreen);
                        }
                        break;
                    }
                    case KEY_NUM1: {
                        this.helpKeyStep = ((this.helpKeyStep == 2) ? 3 : 0);
                        break;
                    }
                    case KEY_NUM2: {
                        this.helpKeyStep = ((this.helpKeyStep == 3) ? 4 : 0);
                        break;
                    }
                    case KEY_NUM3: {
                        if (this.helpKeyStep == 4 && this.listener.helpCommand != null) {
                            this.helpKeyStep = 0;
                            this.listener.onCommand(this.listener.helpCommand, this.returnScreen);
                        }
                        break;
                    }
                    // Digits 4 to 9 leave both sequence counters unchanged.
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                    case KEY_NUM9: {
                        break;
                    }
                    default: {
                        // Any other key breaks both hidden sequences before it is handled as
                        // navigation.
                        this.backKeyStep = 0;
                        this.helpKeyStep = 0;
                        switch (gameAction) {
                            case UP: {
                                this.moveUp();
                                break;
                            }
                            case DOWN: {
                                this.moveDown();
                                break;
                            }
                            case FIRE: {
                                if (!this.messageMode) {
                                    // The marquee timer is stopped only when a menu command and a
                                    // return screen both exist.
                                    if (this.itemCount > -1 && this.listener.menuCommand != null && this.returnScreen != null) {
                                        this.stopScrolling();
                                    }
                                    this.listener.onCommand(this.listener.menuCommand, this.returnScreen);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            catch (Exception ex) {
                TextUtils.log("KeyPressed(): " + ex);
            }
            finally {
                // The listener hears of the release once, after the selection has moved.
                this.listener.keyReleased(keyCode);
                // Clearing ready makes further releases wait for the repaint requested next.
                this.ready = false;
                this.repaint();
            }
        }
    }
    
    /**
     * Only y is tested. Items never painted have no bounds, and items scrolled out of view keep
     * the bounds from their last paint.
     * So only the rows the last paintMenu drew (scrollOffset to visibleEnd - 1) are tested.
     */
    private int itemIndexAt(final int x, final int y) {
        int index = -1;
        for (int i = this.scrollOffset; i < this.visibleEnd && i < this.items.size(); ++i) {
            final MenuItem menuItem = (MenuItem)this.items.elementAt(i);
            if (menuItem.bounds != null && y >= menuItem.bounds.top && y <= menuItem.bounds.bottom) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    private void selectAt(final int x, final int y) {
        final int index = this.itemIndexAt(x, y);
        if (index != -1) {
            final MenuItem menuItem = (MenuItem)this.items.elementAt(index);
            // A tap on a field row forwards the last drag x to the field's keyReleased.
            if (((UiStyle)menuItem.cells.elementAt(0)).kind == 2) {
                ((TextField)menuItem.cells.elementAt(0)).keyReleased(this.lastDragX);
            }
            else if (index == this.selectedIndex) {
                // A second tap on the selected row replays a release of key code -5 through
                // keyReleased, which also clears ready.
                this.keyReleased(-5);
            }
            // The selection moves even for field rows; it is assigned directly, so the scroll
            // offset is unchanged.
            this.selectedIndex = index;
            this.repaint();
        }
    }
    
    private int regionAt(final int x, final int y) {
        int region = HandsetCanvas.keyNone;
        if (x >= this.leftKeyArea.left && x <= this.leftKeyArea.right && y >= this.leftKeyArea.top && y <= this.leftKeyArea.bottom) {
            region = HandsetCanvas.keyLeftSoft;
        }
        else if (x >= this.centerKeyArea.left && x <= this.centerKeyArea.right && y >= this.centerKeyArea.top && y <= this.centerKeyArea.bottom) {
            region = HandsetCanvas.keyFire;
        }
        else if (x >= this.rightKeyArea.left && x <= this.rightKeyArea.right && y >= this.rightKeyArea.top && y <= this.rightKeyArea.bottom) {
            region = HandsetCanvas.keyRightSoft;
        }
        return region;
    }
    
    private boolean handlePointerRegion(final int x, final int y) {
        return this.handleSoftKey(this.regionAt(x, y));
    }
    
    public final void pointerPressed(final int x, final int y) {
        if (this.listener != null) {
            this.pressedKey = this.regionAt(x, y);
            if (this.pressedKey == MenuScreen.keyLeftSoft || this.pressedKey == MenuScreen.keyFire || this.pressedKey == MenuScreen.keyRightSoft) {
                this.repaint();
            }
        }
    }
    
    public final void pointerReleased(final int x, final int y) {
        // For LogForm's key sequence, the left half of the screen counts as '*', the top-right
        // quarter as '#' and the bottom-right quarter as '0'.
        if ((x <= this.getWidth() / 2 && y <= this.getHeight() / 2) || (x <= this.getWidth() / 2 && y >= this.getHeight() / 2)) {
            LogForm.onKeySequence(KEY_STAR, this);
        }
        else if (x >= this.getWidth() / 2 && y <= this.getHeight() / 2) {
            LogForm.onKeySequence(KEY_POUND, this);
        }
        else {
            LogForm.onKeySequence(KEY_NUM0, this);
        }
        // A release on a soft-key area returns after firing, leaving ready set.
        if (this.ready && this.handlePointerRegion(x, y)) {
            return;
        }
        if (this.ready) {
            try {
                // A release that ends a drag only resets the drag state.
                if (!this.dragged) {
                    this.selectAt(x, y);
                }
            }
            finally {
                this.dragged = false;
                this.listener.pointerReleased(x, y);
                this.lastDragX = 0;
                this.lastDragY = 0;
                this.ready = false;
            }
        }
    }
    
    public final void pointerDragged(final int x, final int y) {
        this.dragged = true;
        // The first drag event only records the start point, so y equals lastDragY and no row
        // moves.
        if (this.lastDragX == 0) {
            this.lastDragX = x;
        }
        if (this.lastDragY == 0) {
            this.lastDragY = y;
        }
        this.pressedKey = HandsetCanvas.keyNone;
        if (this.dragReady) {
            try {
                // Moving the finger down selects the next row and moving it up selects the
                // previous; the ends of the list do not wrap.
                if (this.lastDragY < y && this.selectedIndex < this.itemCount - 1) {
                    this.moveDown();
                }
                else if (this.lastDragY > y && this.selectedIndex > 0) {
                    this.moveUp();
                }
            }
            finally {
                this.dragReady = false;
                this.listener.pointerDragged(x, y);
                this.lastDragX = x;
                this.lastDragY = y;
                this.repaint();
            }
        }
    }
    
    public final void selectGroupItem(final int index) {
        // The row's group, if any, is told the row's index within the group.
        final ItemGroup group = ((MenuItem)this.items.elementAt(index)).group;
        if (group != null) {
            group.select(index - group.startIndex);
        }
    }
    
    public final void onCommand(final Command command, final Displayable displayable) {
        if (command == null) {
            return;
        }
        // Only the listener's left and right commands are forwarded, with this screen's return
        // screen; any other command is ignored.
        if (command == this.listener.leftCommand) {
            this.listener.onCommand(this.listener.leftCommand, this.returnScreen);
        }
        if (command == this.listener.rightCommand) {
            this.listener.onCommand(this.listener.rightCommand, this.returnScreen);
        }
    }
    
    public static final int lineHeight(final Font font) {
        final int height = ((font != null) ? font : Font.getDefaultFont()).getHeight();
        // Rows are at least 14 pixels per text line, even with small fonts.
        return (height < 14) ? 14 : height;
    }
    
    /**
     * Marquee window for a selected row whose text does not fit. The visible character count is
     * the width divided by the width of '2'. marqueeStart is the first shown character and
     * fragmentStep counts how much of the text's head has been appended after a space once the
     * window runs past the end. Both return to -1 when a cycle ends, which restarts the scroll.
     * Example: width 60 with 6-pixel digits gives 10 characters; a 25-character text at marqueeStart
     * 0 shows characters 0 to 9.
     */
    private String textFragment(final String text, final int width, final Font font) {
        String fragment = text;
        if (fragment != null) {
            try {
                if (this.marqueeStart == -1) {
                    this.marqueeStart = 0;
                }
                // Example: width 60 with a 6-pixel '2' gives a 10-character window.
                final int windowSize = width / font.charWidth('2');
                if (windowSize < this.textCharCount) {
                    int windowFits;
                    if (MenuScreen.textAlignMode == 1) {
                        windowFits = ((this.textCharCount - windowSize - this.marqueeStart >= 0) ? 1 : 0);
                    }
                    else {
                        windowFits = ((this.marqueeStart + windowSize < this.textCharCount) ? 1 : 0);
                    }
                    int length = 0;
                    if (this.fragmentStep == -1 && windowFits != 0) {
                        if (MenuScreen.textAlignMode == 1) {
                            fragment = fragment.substring(this.textCharCount - windowSize - this.marqueeStart, this.textCharCount - this.marqueeStart);
                        }
                        else {
                            fragment = fragment.substring(this.marqueeStart, this.marqueeStart + windowSize);
                        }
                        length = fragment.length();
                    }
                    // A full window has length windowSize, so this branch runs once the window
                    // passes the end. Example, left-to-right, 25 characters, window 10: at
                    // marqueeStart 16, tail is characters 16 to 24 plus a space, and fragmentStep
                    // becomes 0. Each later call appends one more head character after the space,
                    // until fragmentStep reaches 9 and both counters reset to -1.
                    if (length < windowSize - 2) {
                        if (this.fragmentStep < windowSize - 1) {
                            String tail = "";
                            if (MenuScreen.textAlignMode == 1) {
                                if (this.fragmentStep < this.textCharCount) {
                                    tail = fragment.substring((this.textCharCount - windowSize - this.marqueeStart > 0) ? (this.textCharCount - windowSize - this.marqueeStart) : 0, this.textCharCount - this.marqueeStart);
                                }
                            }
                            else {
                                tail = ((this.marqueeStart < this.textCharCount) ? fragment.substring(this.marqueeStart) : "");
                            }
                            if (MenuScreen.textAlignMode == 1) {
                                fragment = ((tail.length() < windowSize) ? (((this.fragmentStep != -1) ? fragment.substring(this.textCharCount - (windowSize - tail.length())) : "") + " " + tail) : "");
                            }
                            else {
                                fragment = tail + ((tail.length() < windowSize) ? (" " + ((this.fragmentStep != -1) ? fragment.substring(0, this.fragmentStep) : "")) : "");
                            }
                            ++this.fragmentStep;
                        }
                        else {
                            if (MenuScreen.textAlignMode == 1) {
                                fragment = fragment.substring(this.textCharCount - windowSize, this.textCharCount);
                            }
                            else {
                                // At the end of a cycle a space and the first windowSize - 1
                                // characters are shown before the marquee restarts.
                                fragment = " " + fragment.substring(0, windowSize - 1);
                            }
                            this.fragmentStep = -1;
                            this.marqueeStart = -1;
                        }
                    }
                }
            }
            catch (Exception ex) {
                TextUtils.log("getRowsFragment(): " + ex);
            }
        }
        return fragment;
    }
    
    /**
     * Grows a prefix until it reaches width, then drops the last character. Strings of length 0
     * or 1 are returned unchanged.
     */
    private String truncateText(final String text, final Font font, final int width) {
        String result = text;
        if (text != null) {
            final int length = text.length();
            if (length > 1) {
                int count = 1;
                // Example: width 30 with 6-pixel characters stops at a 5-character prefix (30
                // pixels), and the result keeps 4 characters, 24 pixels.
                while (count < length && font.substringWidth(text, 0, count) < width) {
                    ++count;
                }
                result = text.substring(0, (count == length) ? length : (count - 1));
            }
        }
        return result;
    }
    
    public final void drawText(final Graphics graphics, String text, final int textLevel, int x, int y, final int anchor) {
        final Font font = graphics.getFont();
        // While the marquee timer runs, drawText does not shorten text, since textFragment already
        // limits it.
        if (!this.drawingField && (this.scrollTimer == null || this.scrollTask == null)) {
            // The character limit is the screen width divided by the width of 'i', the narrowest
            // common glyph, so only strings over that length are cut.
            final int maxChars = MenuScreen.screenWidth / font.charWidth('i');
            if (text.length() > maxChars) {
                // Left-anchored text keeps its head; right-anchored text keeps its tail; centred
                // text is not cut.
                if ((anchor & 0xC) == 0x4) {
                    text = text.substring(0, maxChars);
                }
                else if ((anchor & 0xC) == 0x8) {
                    text = text.substring(text.length() - maxChars);
                }
            }
        }
        final boolean hasBidiChars = TextUtils.hasBidiChars(text);
        // On iDEN handsets top-anchored text is moved down 2 pixels.
        if (HandsetCanvas.isIden && (anchor & 0x70) == 0x10) {
            y += 2;
        }
        if (this.bidiEnabled && textLevel != -2 && hasBidiChars) {
            text = TextUtils.reorderBidi(text, (byte)textLevel);
        }
        // Arabic text is shaped after reordering, so the shaper sees the characters in display
        // order.
        if (hasBidiChars && ArabicShaper.containsArabic(text)) {
            text = ArabicShaper.shapeText(text);
        }
        if (this.charByChar && hasBidiChars) {
            // Draw character by character so the device does not reorder the text
            final int length = text.length();
            int vAnchor = 16;
            switch (anchor & 0x70) {
                case 16: {
                    vAnchor = 16;
                    break;
                }
                case 32: {
                    vAnchor = 32;
                    break;
                }
                case 64: {
                    vAnchor = 64;
                    break;
                }
            }
            switch (anchor & 0xC) {
                case 8: {
                    // Right anchor: characters are drawn from the last one leftwards, each
                    // anchored at its right edge.
                    for (int i = length - 1; i > -1; --i) {
                        final char ch = text.charAt(i);
                        graphics.drawChar(ch, x, y, vAnchor | 0x8);
                        x -= font.charWidth(ch);
                    }
                    break;
                }
                default: {
                    if ((anchor & 0x1) == 0x1) {
                        // HCENTER is turned into a left start by subtracting half the string
                        // width.
                        x -= font.stringWidth(text) / 2;
                    }
                    for (int j = 0; j < length; ++j) {
                        final char ch = text.charAt(j);
                        graphics.drawChar(ch, x, y, vAnchor | 0x4);
                        x += font.charWidth(ch);
                    }
                    break;
                }
            }
        }
        else {
            graphics.drawString(text, x, y, anchor);
        }
    }
    
    public static final Font createFont(int face, final int style, int size) {
        // Sizes are Font.SIZE_MEDIUM (0), SIZE_SMALL (8) and SIZE_LARGE (16). iDEN forces the
        // system face and raises small to medium, the SLVR model lowers medium and large to small,
        // and compact layout makes everything small.
        if (HandsetCanvas.isIden) {
            face = 0;
            switch (size) {
                case 8: {
                    size = 0;
                    break;
                }
            }
        }
        else if (HandsetCanvas.isMotorola && HandsetCanvas.handsetModel.equals("SLVR")) {
            switch (size) {
                case 0:
                case 16: {
                    size = 8;
                    break;
                }
            }
        }
        else if (AppState.compactLayout) {
            size = 8;
        }
        return Font.getFont(face, style, size);
    }
    
    public static final void drawStyledRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int[] colors, final int style) {
        // Corner 0 gives square ends.
        drawStyledRectWithCorner(graphics, x, y, width, height, 0, colors, style);
    }
    
    /**
     * Style bits in style: 1 fills solid with colors[0], or draws a rounded outline when 32 is also
     * set. 2 draws a gradient for each pair of colours. 4 draws alternating stripes. 8 draws
     * horizontal lines stacked top to bottom and 16 draws vertical lines left to right. 32 rounds
     * the ends using corner as the corner diameter. A colors array with fewer than two colours or an empty area takes
     * the solid path. The style 10 used throughout is 8|2, a top-to-bottom gradient from the first
     * colour to the second.
     */
    public static final void drawStyledRectWithCorner(final Graphics graphics, int x, int y, int width, int height, final int corner, final int[] colors, final int style) {
        if ((style & 0x1) != 0x1 && colors.length >= 2 && width > 0 && height > 0) {
            double halfCorner = 0.0;
            double halfHeight = 0.0;
            double leftCenterX = 0.0;
            double leftCenterY = 0.0;
            double rightCenterX = 0.0;
            double rightCenterY = 0.0;
            double leftAngle = 0.0;
            double leftAngleEnd = 0.0;
            double rightAngle = 0.0;
            double rightAngleEnd = 0.0;
            if ((style & 0x20) == 0x20) {
                int diameter;
                if (corner > width) {
                    diameter = width;
                }
                else {
                    diameter = corner;
                }
                halfCorner = diameter / 2.0;
                halfHeight = height / 2.0;
                leftCenterX = x + halfCorner;
                leftCenterY = y + halfHeight;
                rightCenterX = x + width - diameter + halfCorner;
                rightCenterY = y + halfHeight;
                leftAngle = Math.toRadians(270.0);
                leftAngleEnd = Math.toRadians(90.0);
                rightAngle = Math.toRadians(270.0);
                rightAngleEnd = Math.toRadians(450.0);
            }
            int colorIndex = 0;
            // Each pair of colours is one band, an equal share of the span rounded up so that no
            // row is left unfilled. From the second band on, the origin advances by one band.
            final int bands = colors.length / 2;
            if ((style & 0x8) == 0x8) {
                // Example: height 30 with two bands gives 15 rows per band, rounded up so an odd
                // height is still covered.
                height = (height + bands - 1) / bands;
            }
            else {
                width = (width + bands - 1) / bands;
            }
            for (int i = 1; i <= bands; ++i) {
                int span;
                if ((style & 0x8) == 0x8) {
                    if (i > 1) {
                        y += height;
                    }
                    span = height;
                }
                else {
                    if (i > 1) {
                        x += width;
                    }
                    span = width;
                }
                final int fromColor = colors[colorIndex];
                final int toColor = colors[colorIndex + 1];
                colorIndex += 2;
                if ((style & 0x2) == 0x2) {
                    final int fromA = fromColor >>> 24;
                    final int fromR = fromColor >>> 16 & 0xFF;
                    final int fromG = fromColor >>> 8 & 0xFF;
                    final int fromB = fromColor & 0xFF;
                    final int toA = toColor >>> 24;
                    final int toR = toColor >>> 16 & 0xFF;
                    final int toG = toColor >>> 8 & 0xFF;
                    final int toB = toColor & 0xFF;
                    // Per-channel step in 8.8 fixed point. Example: red from 0 to 255 over 16 rows
                    // gives (255 << 8) / 16 = 4080, and row 15 gets 16 × 4080 >> 8 = 255.
                    final int stepA = (toA - fromA << 8) / span;
                    final int stepR = (toR - fromR << 8) / span;
                    final int stepG = (toG - fromG << 8) / span;
                    final int stepB = (toB - fromB << 8) / span;
                    for (int j = 0; j < span; ++j) {
                        final int baseA = fromA << 8;
                        final int baseR = fromR << 8;
                        final int baseG = fromG << 8;
                        final int baseB = fromB << 8;
                        final int step = j + 1;
                        // Interpolated colour in 8.8 fixed point per channel
                        final int color = baseA + step * stepA << 16 & 0xFF000000 | baseR + step * stepR << 8 & 0xFF0000 | baseG + step * stepG & 0xFF00 | baseB + step * stepB >>> 8;
                        if ((style & 0x10) == 0x10) {
                            TextUtils.drawColoredLine(graphics, x + j, y, x + j, y + height - 1, color);
                        }
                        if ((style & 0x8) == 0x8) {
                            if ((style & 0x20) == 0x20) {
                                double leftStep = leftAngle;
                                double rightStep = rightAngle;
                                // leftAngle and rightAngle change across rows, so each row carries
                                // on the arc where the previous one stopped; the loop ends when
                                // either arc point drops below the current row.
                                while (leftStep >= leftAngleEnd && rightStep <= rightAngleEnd) {
                                    final int x1 = (int)(leftCenterX + halfCorner * Math.cos(leftStep));
                                    final int y1 = (int)(leftCenterY + halfHeight * Math.sin(leftStep));
                                    final int x2 = (int)(rightCenterX + halfCorner * Math.cos(rightStep));
                                    final int y2 = (int)(rightCenterY + halfHeight * Math.sin(rightStep));
                                    if (y1 > y + j || y2 > y + j) {
                                        break;
                                    }
                                    TextUtils.drawColoredLine(graphics, x1, y1, x2, y2, color);
                                    leftAngle -= 0.01;
                                    rightAngle += 0.01;
                                    leftStep -= 0.01;
                                    rightStep += 0.01;
                                }
                            }
                            else {
                                TextUtils.drawColoredLine(graphics, x, y + j, x + width - 1, y + j, color);
                            }
                        }
                    }
                }
                // Stripes use only the first two colours, whatever band is being drawn.
                if ((style & 0x4) == 0x4) {
                    if ((style & 0x10) == 0x10) {
                        for (int k = 0; k < height; ++k) {
                            TextUtils.drawColoredLine(graphics, x, y + k, x + width, y + k, (k % 2 != 0) ? colors[0] : colors[1]);
                        }
                    }
                    if ((style & 0x8) == 0x8) {
                        for (int l = 0; l < width; ++l) {
                            TextUtils.drawColoredLine(graphics, x + l, y, x + l, y + height, (l % 2 != 0) ? colors[0] : colors[1]);
                        }
                    }
                }
            }
        }
        else {
            // The solid path paints colors[0] as one fill, or as an outline when the round bit is
            // set.
            graphics.setColor(colors[0]);
            if ((style & 0x20) == 0x20) {
                drawRoundOutline(graphics, x, y, width, height, corner);
            }
            else {
                graphics.fillRect(x, y, width, height);
            }
        }
    }
    
    public static final void drawRoundOutline(final Graphics graphics, final int x, final int y, final int width, final int height, int diameter) {
        if (diameter > width) {
            diameter = width;
        }
        final double radiusX = diameter / 2.0;
        final double radiusY = height / 2.0;
        double leftX = x + radiusX;
        double leftY = y + radiusY;
        double rightX = x + width - diameter + radiusX;
        double rightY = y + radiusY;
        double leftAngle = Math.toRadians(270.0);
        double leftAngleEnd = Math.toRadians(90.0);
        double rightAngle = Math.toRadians(270.0);
        final double rightAngleEnd = Math.toRadians(450.0);
        // Walks both end arcs in 0.01-radian steps. Points on the top or bottom row are joined by
        // a line; all others are plotted as single pixels, which leaves only the outline.
        while (leftAngle >= leftAngleEnd && rightAngle <= rightAngleEnd) {
            final int x1 = (int)(leftX + radiusX * Math.cos(leftAngle));
            final int y1 = (int)(leftY + radiusY * Math.sin(leftAngle));
            final int x2 = (int)(rightX + radiusX * Math.cos(rightAngle));
            final int y2 = (int)(rightY + radiusY * Math.sin(rightAngle));
            if ((y1 == y && y2 == y) || (y1 == y + height - 1 && y2 == y + height - 1)) {
                graphics.drawLine(x1, y1, x2, y2);
            }
            else {
                graphics.drawLine(x1, y1, x1, y1);
                graphics.drawLine(x2, y2, x2, y2);
            }
            leftAngle -= 0.01;
            rightAngle += 0.01;
        }
    }
    
    private void startScrolling() {
        try {
            // Task and timer are created once; while both exist, further calls do nothing.
            if (this.scrollTask == null) {
                this.scrollTask = new ScrollTask(this);
            }
            if (this.scrollTimer == null) {
                this.scrollTimer = new Timer();
                // The first run is immediate, then every scrollPeriod milliseconds.
                this.scrollTimer.schedule(this.scrollTask, 0L, this.scrollPeriod);
            }
        }
        catch (Exception ex) {
            TextUtils.log("startScrolling(): " + ex);
        }
    }
    
    public final void stopScrolling() {
        try {
            if (this.scrollTask != null) {
                this.scrollTask.cancel();
            }
            if (this.scrollTimer != null) {
                this.scrollTimer.cancel();
            }
        }
        catch (Exception ex) {}
        finally {
            // A cancelled java.util.Timer or TimerTask cannot be scheduled again, so both are
            // dropped and the next startScrolling builds new ones.
            this.scrollTask = null;
            this.scrollTimer = null;
        }
    }
    
    public final void onDisplayChanged(final Displayable displayable) {
    }
    
    /**
     * Static accessors to private state for package code; isReady returns the ready flag.
     */
    static final boolean isScrollRequested(final MenuScreen menuScreen) {
        return menuScreen.scrollRequested;
    }
    
    static final boolean isVisible(final MenuScreen menuScreen) {
        return menuScreen.visible;
    }
    
    static final boolean isReady(final MenuScreen menuScreen) {
        return menuScreen.ready;
    }
    
    static final int setMarqueeStart(final MenuScreen menuScreen, final int marqueeStart) {
        // Returns the value just assigned, so callers can store and test it in one expression.
        return menuScreen.marqueeStart = marqueeStart;
    }
    
    static final int getMarqueeStart(final MenuScreen menuScreen) {
        return menuScreen.marqueeStart;
    }
    
    static final int getTextCharCount(final MenuScreen menuScreen) {
        return menuScreen.textCharCount;
    }
    
    protected final void resetState() {
        if (!HandsetCanvas.isBlackBerry) {
            // BlackBerry handsets stay out of full-screen mode, which also matches paintSoftKeys
            // drawing no bar there.
            this.setFullScreenMode(true);
        }
        this.returnScreen = null;
        this.items = new Vector();
        this.scrollTimer = null;
        this.scrollTask = null;
        this.viewport = null;
        this.useDialogSoftKeys = false;
        this.bidiEnabled = true;
        this.charByChar = true;
        this.visible = true;
        this.inlineMode = false;
        this.scrollbarEnabled = false;
        this.headerEnabled = false;
        this.subTitleEnabled = false;
        this.footerEnabled = false;
        this.scrollRequested = false;
        this.valuesOnly = false;
        this.segmentMode = false;
        this.plainBackground = false;
        this.ready = false;
        this.dragReady = false;
        this.messageMode = false;
        this.footerOnly = false;
        this.dragged = false;
        this.headerCaption = null;
        this.footerCaption = null;
        this.subTitle = "";
        // The message that every constructor's data-validation IOException carries.
        this.errorMessage = "Incompatible ListEx's data";
        this.headerImage = null;
        this.footerImage = null;
        this.backgroundImage = null;
        this.overlayImage = null;
        // padding is static, so building any screen resets the spacing for every screen.
        MenuScreen.padding = (AppState.compactLayout ? 2 : 4);
        this.headerHeight = 0;
        this.contentTop = 0;
        this.footerHeight = 0;
        this.subFooterHeight = 0;
        this.viewportHeight = 0;
        this.textInset = 0;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.itemCount = -1;
        this.visibleEnd = 0;
        // -1 in both marquee counters means no marquee is running.
        this.marqueeStart = -1;
        this.fragmentStep = -1;
        this.textCharCount = -1;
        this.backKeyStep = 0;
        this.helpKeyStep = 0;
        this.backBuffer = null;
        // isDoubleBuffered is the canvas's own report; without it, drawing goes straight to the
        // paint Graphics.
        this.doubleBuffered = this.isDoubleBuffered();
        // The layout direction is static and is taken fresh from AppState each time a screen is
        // reset.
        MenuScreen.textAlignMode = (AppState.isRightToLeft() ? 1 : 0);
        // Every screen starts with theme 1, which replaces the static colour arrays shared by all
        // screens.
        this.setTheme(1);
        // Run last so the soft-key areas use the canvas size after full-screen mode was requested.
        this.layoutKeys();
    }
    
    private void layoutKeys() {
        final int width = this.getWidth();
        final int height = this.getHeight();
        final int third = width / 3;
        // Example: width 176 gives thirds of 58 and side areas of 58 + 14 = 72 pixels, so the
        // areas are 0 to 72, 72 to 104 and 104 to 176.
        final int sideWidth = third + third / 4;
        this.leftKeyArea = new Bounds(0, height - MenuScreen.softKeyBarHeight, sideWidth, height);
        this.centerKeyArea = new Bounds(sideWidth, height - MenuScreen.softKeyBarHeight, width - sideWidth, height);
        this.rightKeyArea = new Bounds(width - sideWidth, height - MenuScreen.softKeyBarHeight, width, height);
    }
    
    private void setTheme(final int themeId) {
        // An id without a case keeps the previous colour arrays while themeId changes.
        MenuScreen.themeId = themeId;
        switch (themeId) {
            case 0: {
                MenuScreen.themeBackground = 4566528;
                MenuScreen.themeAccent = new int[] { 7976450 };
                MenuScreen.themeGradient = new int[] { 16777215 };
                MenuScreen.themeSelected = new int[] { 16777215 };
                MenuScreen.themeItem = MenuScreen.themeGradient;
                MenuScreen.themeRowSelected = new int[] { 16777215 };
                MenuScreen.themeHeader = new int[] { 4566528 };
                MenuScreen.themeFooter = new int[] { 4566528 };
                MenuScreen.themeMenu = new int[] { 4566528 };
                MenuScreen.themeBorder = new int[] { 4566528 };
                break;
            }
            case 1: {
                MenuScreen.themeBackground = 2313828;
                // Theme 1 gives the accent four colours, so selected fills in style 10 are drawn
                // as two stacked gradients.
                MenuScreen.themeAccent = new int[] { 2710139, 2716581, 549780, 1080261 };
                MenuScreen.themeGradient = new int[] { 12961221, 11908533 };
                MenuScreen.themeItem = new int[] { 15724527, 11382189 };
                MenuScreen.themeSelected = new int[] { 14606054 };
                MenuScreen.themeRowSelected = new int[] { 4868682, 8092539 };
                MenuScreen.themeHeader = new int[] { 8092539, 6381921 };
                MenuScreen.themeFooter = new int[] { 2710139, 2716581 };
                MenuScreen.themeMenu = new int[] { 0, 16777215 };
                MenuScreen.themeBorder = new int[] { 16777215, 8421504 };
                break;
            }
            case 2: {
                MenuScreen.themeBackground = 0;
                MenuScreen.themeAccent = new int[] { 128 };
                MenuScreen.themeGradient = new int[] { 16777215 };
                MenuScreen.themeSelected = new int[] { 13421774 };
                MenuScreen.themeItem = MenuScreen.themeGradient;
                MenuScreen.themeRowSelected = new int[] { 11185581 };
                MenuScreen.themeHeader = new int[] { 3158234 };
                MenuScreen.themeFooter = new int[] { 3158234 };
                MenuScreen.themeMenu = new int[] { 9869721 };
                MenuScreen.themeBorder = new int[] { 9869721 };
                break;
            }
        }
    }
    
    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, and the cast is erased, so the
        // original throwable, checked or not, is thrown unchanged; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}

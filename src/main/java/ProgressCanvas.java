/*
 * Paints a popup's progress view on a full-screen canvas, in one of two layouts chosen by mode and
 * screen. One layout is a message above an animated striped bar. The other, used for mode 1 with
 * screen 3, is up to three rows of counters, each with a frame filled in proportion to done over
 * total. The class holds three ProgressData sets, and state selects which one is painted. paint
 * compares screen and mode with the values from its last full repaint. When both are unchanged and
 * debug mode is off, it paints with opt set, which skips the background and the static parts.
 * setState, setMessage and showNotify reset those remembered values to force a full repaint. All
 * header, footer, soft-key and text drawing goes through PopupDialog.getForm(owner).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressCanvas extends Canvas {

	private final PopupDialog owner;
	
    private Font font;
	private String message;
	public int mode;
	private int screen;
    /** Mode at the last full repaint */
    private int lastMode;
    private int lastScreen;

    private int[] activeGradient;
	private int[] inactiveGradient;
	private int height;
	private int width;
	private int iconWidth;
	private int rowHeight;
	private int animation;
	private int barWidth;
	private int animOffset;
	private int itemWidth;
	private Image nameIcon;
	private Image diaryIcon;
	private Image mediaIcon;
	private Image progressFull;
	private Image progressEmpty;
	public ProgressData primaryData;
    public ProgressData secondaryData;
    public ProgressData tertiaryData;
    private int state;
    
    /**
     * State 2 selects secondaryData and state 3 selects tertiaryData. Any other value, including
     * the initial state of 1, selects primaryData.
     */
    private ProgressData currentData() {
        if (state == 2) {
            return secondaryData;      
        }
        else if (state == 3) {
            return tertiaryData;
        }
        else {
            return primaryData;
        }
    }

    public final void setState(int state) {
        this.state = state;
        // Setting both remembered values to -1 makes the next paint see a change, so it redraws
        // the background for the newly selected data set.
        lastScreen = -1;
        lastMode = -1;
        repaint();
    }
    
    public final void clearState() {
    }

    public final void setScreen(int screen) {
		// Screen changes are ignored while mode is 0. In that mode paint always draws the bar,
		// whatever the screen value.
		if (mode != 0) {
			this.screen = screen;
		}
	}

	public final int getScreen() {
		return screen;
	}

	/**
	 * Each done count is passed through TextUtils.min with its total before drawing, so a counter
	 * row does not show more done than total.
	 */
	private void refreshData() {
		ProgressData d = currentData();
		if (d != null) {
			d.contactsDone = TextUtils.min(d.contactsDone, d.contactsTotal);
			d.eventsDone = TextUtils.min(d.eventsDone, d.eventsTotal);
			d.tasksDone = TextUtils.min(d.tasksDone, d.tasksTotal);
            d.mediaDone = TextUtils.min(d.mediaDone, d.mediaTotal);
            d.bytesDone = TextUtils.min(d.bytesDone, d.bytesTotal);
		}
	}

	public final void toggleAnimation() {
		animation = animation == 0 ? 1 : 0;
		repaint();
	}
	
	public final int getMode() {
		return mode;
	}

	/**
	 * lastMode is not reset here, because paint itself notices that mode differs from lastMode and
	 * then does a full repaint.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		repaint();
	}

	public final int getState() {
		return state;
	}

	/**
	 * Drops the images once the popup is done with this canvas.
	 */
	public final void dispose() {
		// The painting code checks each image for null before drawing it, so the canvas can still
		// paint after dispose, just without icons or bar tiles.
		nameIcon = diaryIcon = mediaIcon = progressFull = progressEmpty = null;
	}

	public final void setMessage(final String msg) {
		// Force update progress
		lastScreen = -1;
		lastMode = -1;
		// An empty message makes paintProgress fall back to the popup's subtitle and store it as
		// the message.
		message = msg != null ? msg : "";
	}

	public final void showPopup(final String message) {
		try {
		    PopupDialog.getForm(owner).clearItems();
		    PopupDialog.getForm(owner).addText(message, false);
		}
		catch (Exception e) {}
	}
    
    /**
     * The box spans from the padding edge to the right padding, and from below the form's
     * contentTop down to just above the soft-key bar. When opt is set, only the text and the bar
     * are redrawn over the old box.
     */
    private void paintProgress(Graphics g, final boolean opt) {
        try {
            final int x0 = MenuScreen.padding;
            final int y0 = PopupDialog.getForm(owner).contentTop + MenuScreen.padding + 1;
            final int x1 = width - MenuScreen.padding - 1;
            final int y1 = height - HandsetCanvas.softKeyBarHeight - MenuScreen.padding - 1;

            // Draw box
            if (!opt) {
                MenuScreen.drawStyledRect(g, x0, y0, x1 - x0, y1 - y0, MenuScreen.themeItem, 10);
                TextUtils.drawBox(g, x0, y0, x1 - x0, y1 - y0, MenuScreen.themeBorder[1], false);
            }

            // Set text color
            g.setColor(MenuScreen.themeBackground);

            String msg = message;
            if (msg == null || msg.length() <= 0)
             msg = message = PopupDialog.getForm(owner).getSubTitle();
            
            // The bar height is the progress1 image height divided by 3, or by 2 in compact
            // layout. A 30 px image gives 10 or 15. Without that image, the height is one
            // twentieth of the canvas height.
            final int barHeight = progressFull != null ? progressFull.getHeight() / (!AppState.compactLayout ? 3 : 2) : (height / 20);
            // The bar is two thirds of the inner width. With width 240 and padding 4, that is (232
            // * 2) / 3 = 154. barInset then centres it inside the box.
            final int progressW = ((width - MenuScreen.padding * 2) * 2) / 3;
            final int barInset = ((x1 - x0) - progressW) / 2;
            final int x2 = x0 + barInset + 1;
            final int y2 = y0 + ((y1 - y0 - barHeight) / 2) + 1;

            // Draw text
            final int x = width / 2;
            // The text is placed one font height plus padding above the bar, and moved up a
            // further FONT_VERTICAL_SHIFT pixels (default 0).
            final int y = y2 - MenuScreen.padding - font.getHeight() - TextUtils.getAppPropertyIntOr("FONT_VERTICAL_SHIFT", 0);
            PopupDialog.getForm(owner).drawText(g, msg + "", TextUtils.hasBidiChars(msg) ? 1 : 0, x, y, Graphics.TOP | Graphics.HCENTER);
            
            // Draw progress bar box
            TextUtils.drawBox(g, x2 - 1, y2 - 1, progressW, barHeight, MenuScreen.themeAccent[0], false);
            
            // Draw animation
            g.setClip(x2 - 1, y2 - 1, progressW, barHeight);
            // Each loop pass advances 14 pixels (7 + 7), placing a progress1 tile and then a
            // progress2 tile, each right-aligned to its step. Wrapping animOffset after 14
            // therefore repeats the same pattern while it appears to slide right by 2 pixels per
            // paint.
            if (animOffset > 14) animOffset = 0;
            // Tiles start barWidth to the left of the bar and run barWidth past its end, so that
            // after the offset shift the clipped bar area has no empty gap at either edge.
            final int tileStart = x2 - barWidth + animOffset;
            final int tileEnd = tileStart + (barWidth * 2) + progressW;
            for (int tileX = tileStart; tileX <= tileEnd; ) {
                tileX += 7;
                if (progressFull != null) {
                    g.drawImage(progressFull, tileX - progressFull.getWidth(), y2, Graphics.TOP | Graphics.LEFT);
                }
                tileX += 7;
                if (progressEmpty != null) {
                    g.drawImage(progressEmpty, tileX - progressEmpty.getWidth(), y2, Graphics.TOP | Graphics.LEFT);
                }
            }
            
            // The offset advances once per paint, so the stripe speed follows the repaint rate.
            animOffset += 2;
            TextUtils.drawBox(g, x2 - 1, y2 - 1, progressW, barHeight, MenuScreen.themeAccent[0], false);
            // The clip is restored to the whole canvas so that later drawing is not cut to the
            // bar.
            g.setClip(0, 0, width, height);
        }
        catch (Exception e) {
            TextUtils.log("paintProgress(): " + e);
        }
    }

	/**
	 * Rows are numbered from 1 in the order they are drawn. The contact and calendar rows are
	 * drawn only when TextUtils.hasFlag reports capability bit 2 unset. The calendar row also
	 * needs USE_CALENDAR (default true). The media row needs capability bit 4 unset.
	 */
	private void paintDialog(Graphics g, final boolean opt) {
		try {
            ProgressData d = currentData();
			int position = 0;
            refreshData();
			// Icon, Current, Max
			
		    if (!TextUtils.hasFlag(AppState.capabilities, 2)) {
		        drawItem(g, nameIcon, d.contactsDone + "/" + d.contactsTotal, ++position, d.contactsDone, d.contactsTotal, true, opt);
		        if (TextUtils.getAppPropertyBoolOr("USE_CALENDAR", true)) {
		            // Events and tasks share one row. For example, 3 of 5 events plus 1 of 2 tasks
		            // shows 4/7.
		            final int x = d.eventsDone + d.tasksDone;
		            final int y = d.eventsTotal + d.tasksTotal;
		            final String s = x + "/" + y;
		            drawItem(g, diaryIcon, s, ++position, x, y, true, opt);		                
		        }
		    }
		    if (!TextUtils.hasFlag(AppState.capabilities, 4)) {
		        // Display media.used/media.total
		        String s = d.mediaDone + "/" + d.mediaTotal;
		        // The byte sizes are appended only when a byte total is known. If "count
		        // (done/total)" would not fit in itemWidth, a shorter form is used instead. That
		        // form takes the text before the first space of each size, then appends the text
		        // after the space in the total size.
		        if (d.bytesTotal > 0) {
		            String doneSize = TextUtils.formatSize(d.bytesDone, false);
		            String totalSize = TextUtils.formatSize(d.bytesTotal, false);                        
		            String sizes = " (" + doneSize + "/" + totalSize + ")";
		            if (font.stringWidth(s + sizes) >= itemWidth)
		                s = s + " " + TextUtils.beforeChar(doneSize, ' ') + "/" + TextUtils.beforeChar(totalSize, ' ') + TextUtils.afterChar(totalSize, ' ');
		            else    
		                s = s + sizes;                                 
		            }
		        // Display flag 16 makes the media frame fill by bytes rather than by item count,
		        // while the text still shows both.
		        if (TextUtils.hasFlag(AppState.displayFlags, 16)) {
		            drawItem(g, mediaIcon, s, ++position, d.bytesDone, d.bytesTotal, false, opt);
		        }
		        else {
		            drawItem(g, mediaIcon, s, ++position, d.mediaDone, d.mediaTotal, false, opt);
		        }
		    }
		}
		catch (Throwable e) {
			TextUtils.log("paintDialog(): " + e);		    
		}
	}

	/**
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param active If TRUE - highlight the item
	 */
	private void drawFrame(Graphics g, int x, int y, int w, int h, boolean active) {
		// Active frames use the blue gradient and inactive ones the grey gradient. Rounded corners
		// follow the DO_POPUP_ROUNDRECT property. That property defaults to on only when the
		// device is not legacy, low-end or slow and the layout is not compact. Two outlines are
		// drawn, the second inset by 1 pixel inside the first.
		int[] gradient = active ? activeGradient : inactiveGradient;
		final int outerColor = active ? 0x045D95 : 0x716D6C;
		int innerColor = active ? 0x4F748E : 0x8EA9BA;
		boolean roundRect = TextUtils.getAppPropertyBoolOr("DO_POPUP_ROUNDRECT", !(HandsetCanvas.legacyFirmware || HandsetCanvas.lowEndDevice || HandsetCanvas.slowGraphics) && !AppState.compactLayout);
		int style = 2 | 8;
		if (roundRect)
		    style |= 32;
		MenuScreen.drawStyledRectWithCorner(g, x, y, w, h, 20, gradient, style);
		g.setColor(outerColor);
		if (!roundRect)
		    g.drawRect(x, y, w, h);
		else
		    MenuScreen.drawRoundOutline(g, x, y, w, h, 20);		
		g.setColor(innerColor);
		if (!roundRect)
		    g.drawRect(x + 1, y + 1, w - 2, h - 2);
		else
		    MenuScreen.drawRoundOutline(g, x + 1, y + 1, w - 2, h - 2, 20);
	}
	
	
	/**
	 * 
	 * @param g
	 * @param icon
	 * @param text
	 * @param position Position in the list
	 * @param current How many items are copied
	 * @param total Total number of items
	 * @param trailingDash Add dash-line below this frame
	 * @param opt If TRUE - Static progress media (not changing), need to update only Text
	 */
	private void drawItem(Graphics g, Image icon, String text, int position, int current, int total, boolean trailingDash, boolean opt) {
        final int buttonWidth = itemWidth;
        // centerUnit is 2 * position - 1, which gives 1, 3 and 5. Row centres therefore fall on
        // odd multiples of half a row slot, and the dashed separators fall on the even multiples 2
        // * position between rows.
        final int centerUnit = position + (position - 1);
        int rows = 0;
        // rows must count the same rows that paintDialog draws, because it repeats the same
        // capability and USE_CALENDAR checks. The available height is split into rows * 2
        // half-slots.
        if (!TextUtils.hasFlag(AppState.capabilities, 4)) rows++;
        if (!TextUtils.hasFlag(AppState.capabilities, 2)) rows += TextUtils.getAppPropertyBoolOr("USE_CALENDAR", true) ? 2 : 1;
        
        int x = 4 * width / 100;
		final int space = (height - HandsetCanvas.softKeyBarHeight) - PopupDialog.getForm(owner).contentTop;
        // Example: space 200, footerHeight 20 and 3 rows give 220 / 6 = 36 by integer division.
        // Position 2 then centres at contentTop + 36 * 3 = contentTop + 108.
        final int buttonY = PopupDialog.getForm(owner).contentTop + (space + PopupDialog.getForm(owner).footerHeight) / (rows * 2) * centerUnit;
		int frameY = buttonY - (rowHeight / 2);
		if (MenuScreen.textAlignMode == 1)
		    x = width - x - iconWidth;
		if (icon != null && !opt)
			g.drawImage(icon, x, buttonY, Graphics.VCENTER | Graphics.LEFT);
		int frameX = (MenuScreen.textAlignMode == 1) ? (x - 2 * width / 100 - buttonWidth) : (x + iconWidth + 2 * width / 100);		
		drawFrame(g, frameX, frameY, buttonWidth, rowHeight, false);
		
		// Draw progress bar
		if (current > 0 && total != 0) {
		    if (current == total) {
		        // Draw frame
	            drawFrame(g, frameX, frameY, buttonWidth, rowHeight, true);		        
		    }
		    else {
    			// The product is taken in long so that buttonWidth * current cannot overflow int.
    			// Width 150 with 40 of 100 gives a fill of 60 pixels.
    			final long widthTimesCurrent = ((long) buttonWidth) * current;
    			final int filledWidth = TextUtils.min((int) (widthTimesCurrent / total), buttonWidth);
    			// Drawn from the end of the progress bar in right-to-left layout
    			drawFrame(g, frameX + ((MenuScreen.textAlignMode == 1) ? (buttonWidth - filledWidth) : 0), frameY, filledWidth, rowHeight, true);
		    }
		}
		
        // Draw Text
		g.setColor(255, 255, 255);		
        // Text that is null or the literal "null" is replaced by string 67.
        if (text == null || "null".equals(text)) text = AppState.strings.lookup("67");
		Font f = g.getFont();
		PopupDialog.getForm(owner).drawText(g, text, TextUtils.hasBidiChars(text) ? 1 : 0, frameX + buttonWidth / 2, 
		        frameY + (rowHeight / 2 - f.getHeight() / 2) - TextUtils.getAppPropertyIntOr("FONT_VERTICAL_SHIFT", 0), Graphics.TOP | Graphics.HCENTER);

		// With opt set, icons and separators are not redrawn, because they do not change between
		// partial repaints.
		if (trailingDash && !opt) {
            int y = PopupDialog.getForm(owner).contentTop + (space + PopupDialog.getForm(owner).footerHeight) / (rows * 2) * (position + position);
			TextUtils.drawDashedLine(g, 0, y, width, y, MenuScreen.themeBorder[1]);
		}
	}
	
	/**
	 * Redraws the full popup chrome. The right soft key shows the back command's label, or nothing
	 * when there is no back command, and the scroll offset is reset to 0.
	 */
	private void paintBackground(Graphics g) {
		PopupDialog.getForm(owner).paintBackground(g, 0, 0, width, height);
		PopupDialog.getForm(owner).paintHeader(g);
		PopupDialog.getForm(owner).paintSubTitle(g, -1);
		PopupDialog.getForm(owner).paintFooter(g);
		PopupDialog.getForm(owner).paintSubFooter(g);
		PopupDialog.getForm(owner).paintSoftKeys(g, width, height, "", "", PopupDialog.getBackCommand(owner) != null ? PopupDialog.getBackCommand(owner).getLabel() : "");
		PopupDialog.getForm(owner).setScrollOffset(0);
	}
	
	public final void onDisplayed(Displayable prev) {
	}

	/**
	 * Forces a full repaint each time the canvas becomes visible.
	 */
	protected final void showNotify() {
		lastScreen = -1;
		lastMode = -1;
	}

	protected final void paint(final Graphics g) {
		synchronized (this) {
			// In debug mode opt starts false, so every paint is a full repaint.
			boolean opt = !HandsetCanvas.debugMode; // Reduce Flickering
			if (lastScreen != screen || lastMode != mode) {
				opt = false;
				lastScreen = screen;
				lastMode = mode;
			}
			if (!opt)
			 paintBackground(g);
			g.setFont(font);
			// In mode 1, screen 3 shows the counter rows, screen 4 lets the popup form paint
			// itself, and any other screen shows the bar. Any mode other than 1 always shows the
			// bar.
			if (mode == 1) {
				if (screen == 3) {
					paintDialog(g, opt);
				}
				else if (screen == 4)
					PopupDialog.getForm(owner).paint(g);
				else {
					paintProgress(g, opt);
				}
			}
			else {
				paintProgress(g, opt);
			}
		}
	}

	/**
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	public final void keyReleased(int keyCode) {
	    // Every released key is first passed to LogForm.onKeySequence. Only the right soft key
	    // then sends the popup's back command to the owner.
	    LogForm.onKeySequence(keyCode, this);
		if (keyCode == HandsetCanvas.keyRightSoft) {
			owner.handleCommand(PopupDialog.getBackCommand(owner), this);
		}
	}
	
    public final void pointerPressed(int x, int y) {
        // Taps are ignored once the popup is stopped. A tap inside the right soft key area, edges
        // included, acts like releasing the right soft key.
        if (PopupDialog.isStopped(owner))
         return;
        
        // Hit rect of right button
        if (x >= PopupDialog.getForm(owner).rightKeyArea.left && x <= PopupDialog.getForm(owner).rightKeyArea.right && 
        y >= PopupDialog.getForm(owner).rightKeyArea.top && y <= PopupDialog.getForm(owner).rightKeyArea.bottom) {
            keyReleased(HandsetCanvas.keyRightSoft);
        }
    }
	
	public ProgressCanvas(final PopupDialog owner, final int mode) {
        super();
        this.owner = owner;
        
		font = MenuScreen.createFont(0, 0, 0);
		message = "";
		lastScreen = lastMode = -1; 
		// screen starts at 2, so a mode 1 canvas shows the bar until setScreen(3) is called. state
		// 1 selects primaryData.
		screen = 2;
		
		activeGradient = new int[] {0x22567B, 0x1C6A9A, 0x0D6094, 0x107BC1};
		inactiveGradient = new int[] {0x7E8F99, 0x6E8B9B, 0x638296, 0x7FA2B8};
		
		width = height = 0;
		barWidth = 0; animOffset = 0;
		primaryData = new ProgressData(this.owner);
		secondaryData = new ProgressData(this.owner);
	    tertiaryData = new ProgressData(this.owner);
	    state = 1;
		if (!HandsetCanvas.isBlackBerry)
		 setFullScreenMode(true);
		this.mode = mode;
		
		if (this.mode == 1) {
			nameIcon = TextUtils.loadIcon("/icons/Name.png");
			diaryIcon = TextUtils.loadIcon("/icons/diary.png");
			mediaIcon = TextUtils.loadIcon("/icons/media.png");
			// If the diary icon cannot be loaded, an icon width of 28 is used. rowHeight and
			// itemWidth are set only in mode 1, which is the only mode that draws counter rows.
			iconWidth = diaryIcon != null ? diaryIcon.getWidth() : 28;
			rowHeight = font.getHeight() + 5;
	        // Screen width minus the icon, a 4% left margin, a 2% gap and a 7% right margin. On a
	        // 240 px screen with a 28 px icon: 240 - 28 - 9 - 4 - 16 = 183.
	        itemWidth = ((HandsetCanvas.screenWidth  - iconWidth) - 4 * HandsetCanvas.screenWidth / 100) - 2 * HandsetCanvas.screenWidth / 100 - 7 * HandsetCanvas.screenWidth / 100;
		}
		progressFull = TextUtils.loadIcon("/icons/progress1.png");
        progressEmpty = TextUtils.loadIcon("/icons/progress2.png");
        if (progressFull != null && progressEmpty != null) {
            // barWidth is one tile pair's width, which paintProgress uses to extend the tiles past
            // both bar edges.
            barWidth = progressFull.getWidth() + progressEmpty.getWidth();
        }
        // The size is read after full-screen mode is requested (on every device except
        // BlackBerry), so it reflects the full-screen area.
        width = getWidth();
        height = getHeight();	    
	}
}

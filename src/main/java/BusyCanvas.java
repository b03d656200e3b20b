import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Busy canvas shown while the start-up work runs: the header logo, "Please wait" and a row of
 * boxes with one lit box walking along it. Its RepaintThread moves the lit box every 100 ms until
 * hide is called.
 */
public class BusyCanvas extends Canvas {
    private final Display display;
    private final int limit = 9;
    private int position = 1;
    private boolean stopped;

    public BusyCanvas(Display display) {
        this.display = display;
        setFullScreenMode(true);
    }

    public final void show() {
        stopped = false;
        display.setCurrent(this);
        new RepaintThread(this, null).start();
    }

    public final void hide() {
        stopped = true;
    }

    /**
     * Boxes 1 to limit - 1 are drawn; the one at position is filled.
     */
    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(MenuScreen.themeBackground);
        g.fillRect(0, 0, w, h);
        int y = h / 2;
        if (AppState.logo != null) {
            g.drawImage(AppState.logo, w / 2, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
        Font font = MenuScreen.createFont(64, 0, 0);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        if (AppState.strings != null) {
            g.drawString(AppState.strings.lookup("67"), w / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
        int box = w / (2 * limit);
        int x = (w - (2 * (limit - 1) - 1) * box) / 2;
        int top = y + 4 + font.getHeight() + box;
        for (int i = 1; i < limit; i++, x += 2 * box) {
            if (i == position) {
                g.fillRect(x, top, box, box);
            } else {
                g.drawRect(x, top, box - 1, box - 1);
            }
        }
    }

    static final boolean isStopped(BusyCanvas canvas) {
        return canvas.stopped;
    }

    static final void tick(BusyCanvas canvas) {
        canvas.position++;
    }

    static final int getPosition(BusyCanvas canvas) {
        return canvas.position;
    }

    static final int getLimit(BusyCanvas canvas) {
        return canvas.limit;
    }

    static final void setPosition(BusyCanvas canvas, int position) {
        canvas.position = position;
    }
}

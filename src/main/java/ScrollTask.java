import java.util.TimerTask;

/**
 * Marquee tick of a MenuScreen: while the screen is shown and a selected row's text does not fit,
 * the text window moves on by one character and the screen is repainted.
 */
public class ScrollTask extends TimerTask {
    private final MenuScreen screen;

    public ScrollTask(MenuScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        if (MenuScreen.isVisible(screen) && MenuScreen.isScrollRequested(screen)) {
            MenuScreen.setMarqueeStart(screen, MenuScreen.getMarqueeStart(screen) + 1);
            screen.repaint();
        }
    }
}

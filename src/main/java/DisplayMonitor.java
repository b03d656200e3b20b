import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Watches the display while the program runs and writes each change of the current screen to the
 * log.
 */
public final class DisplayMonitor extends TimerTask {

    private final Display display;
    private Timer timer;
    private Displayable last;

    public DisplayMonitor(Display display) {
        this.display = display;
    }

    public final void activate() {
        timer = new Timer();
        timer.schedule(this, 0, 500);
    }

    public final void deactivate() {
        cancel();
        if (timer != null) {
            timer.cancel();
        }
    }

    public final void run() {
        Displayable current = display.getCurrent();
        if (current != null && current != last) {
            last = current;
            TextUtils.log("Screen: " + current.getClass().getName());
        }
    }
}

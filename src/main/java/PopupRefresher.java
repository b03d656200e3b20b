/**
 * Until its popup reports stopped, this thread toggles the shared PopupDialog canvas animation,
 * then sleeps 400 ms, or PROGRESS_REFRESH_INTERVAL (default 400) in canvas mode 1. It logs
 * exceptions and keeps looping.
 */
public class PopupRefresher extends Thread {

    private final PopupDialog popup;

    public PopupRefresher(final PopupDialog popup) {

        this.popup = popup;

        setPriority(NORM_PRIORITY);
    }

    public final void run() {

        while (!PopupDialog.isStopped(popup)) {

            try {
                if(PopupDialog.canvas!=null)
                PopupDialog.canvas.toggleAnimation();

                sleep(PopupDialog.canvas != null && PopupDialog.canvas.mode == 1 ? TextUtils
                        .getAppPropertyIntOr("PROGRESS_REFRESH_INTERVAL", 400)
                        : 400);

            } catch (Exception e) {
                TextUtils.log("Popup.run(): " + e);
            }
        }
    }
}

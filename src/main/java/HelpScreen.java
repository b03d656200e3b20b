import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class HelpScreen extends DownloadListener {
    private PaintContext errorForm;
    private String query = "";
    
    public HelpScreen(String query) {
        this.query = query;
    }

    public final void release() {
        errorForm = null;
    }

    public final void start(Object args) {
        try {
            AppConfig.transferManager = new TransferManager();
            AppConfig.transferManager.show(null, AppConfig.strings.text("67"));
            HttpTransfer downloader = AppConfig.transfer;
            // The transfer is shared, so it is reset before the names and values are added. The
            // two lists must stay in the same order.
            downloader.reset();
            downloader.paramNames.addElement("mobile");
            downloader.paramNames.addElement("password");
            downloader.paramNames.addElement("key");
            downloader.paramNames.addElement("lang");

            downloader.paramValues.addElement(AppConfig.settings.get("NUMBER"));
            downloader.paramValues.addElement(AppConfig.settings.get("PASSWORD"));
            downloader.paramValues.addElement(query);
            // The language is sent as text through string concatenation.
            downloader.paramValues.addElement("" + AppConfig.language);
            downloader.doRequest2(Server.baseUrl + "/help" + Server.suffix, new Help(query), true, true);
        } catch (Exception ex) {
            throw rethrow(new IOException("getHelp.todo() " + ex));
        }
    }

    /**
     * Nothing is shown here. The result comes through the Help callback passed to the request.
     */
    public final void show() {
    }

    public final boolean isDismissible() {
        return false;
    }

    public final boolean handleError(String errText) {
        createErrorForm(errText != null ? errText : AppConfig.strings.text("28"));
        return true;
    }

    public final void commandAction(Command command, Displayable d) {
        try {
            if (command == null) return;
            if (errorForm != null && currentId() == errorForm.hashCode()) {
                try {
                    // If returning to the current screen fails, the main menu opens instead. The
                    // alert is then cleared.
                    AppConfig.currentScreen.show();
                } catch (Exception ignored) {
                    new MainMenuScreen().start(null);
                }
                release();
            }
        } catch (Exception e) {
            Util.log("getHelp.commandAction(): " + e);
        }
    }

    private void createErrorForm(String msg) {
        errorForm = PaintContext.createAlert(this, AppConfig.strings.text("10"), msg, "/icons/errb.png", "", AppConfig.strings.label("8"));
    }

    // throws any exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

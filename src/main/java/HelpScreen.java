/*
 * Fetches help text for a query key. start shows a waiting popup and posts the login, the query
 * and the language id to the help page, handing the reply to a Help handler. The screen has no
 * form of its own, so show does nothing. Errors arrive through showMessage, which puts up an error
 * dialog; dismissing it returns to the current screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class HelpScreen extends ActionForm {
    private MenuScreen errorForm;
    /**
     * Sent as the key parameter; the main menu passes an empty string.
     */
    private String query = "";
    
    public HelpScreen(String query) {
        this.query = query;
    }

    public final void release() {
        errorForm = null;
    }

    public final void start(Object args) {
        try {
            AppState.popup = new PopupDialog();
            AppState.popup.showCanvas(null, AppState.strings.lookup("67"));
            HttpTransfer downloader = AppState.http;
            downloader.reset();
            downloader.paramNames.addElement("mobile");
            downloader.paramNames.addElement("password");
            downloader.paramNames.addElement("key");
            downloader.paramNames.addElement("lang");

            downloader.paramValues.addElement(AppState.settings.get("NUMBER"));
            downloader.paramValues.addElement(AppState.settings.get("PASSWORD"));
            downloader.paramValues.addElement(query);
            // The language id is sent as decimal text.
            downloader.paramValues.addElement("" + AppState.languageId);
            downloader.doRequest(SiteConstants.siteDir + "/help" + SiteConstants.pageExt, new Help(query), true, true);
        } catch (Exception ex) {
            // A failed request setup leaves start as an IOException without a throws clause.
            throw rethrow(new IOException("getHelp.todo() " + ex));
        }
    }

    public final void show() {
    }

    public final boolean isBusy() {
        return false;
    }

    public final boolean showMessage(String errText) {
        // A null text falls back to a stock message; returning true reports the message as
        // handled.
        createErrorForm(errText != null ? errText : AppState.strings.lookup("28"));
        return true;
    }

    public final void onCommand(Command command, Displayable d) {
        try {
            if (command == null) return;
            // Only a command from the shown error dialog acts: it reopens AppState.currentScreen,
            // or a fresh main menu if that throws, and then drops the dialog reference.
            if (errorForm != null && getShownFormId() == errorForm.hashCode()) {
                try {
                    AppState.currentScreen.show();
                } catch (Exception ignored) {
                    new MainMenuScreen().start(null);
                }
                release();
            }
        } catch (Exception e) {
            TextUtils.log("getHelp.commandAction(): " + e);
        }
    }

    private void createErrorForm(String msg) {
        try {
            errorForm = new MenuScreen(this, AppState.display.getCurrent(), TextUtils.loadIcon("/icons/errb.png"), msg, "", AppState.strings.lookupShort("8"));
            errorForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
            errorForm.setSubTitle(AppState.strings.lookup("10"));
            errorForm.onDisplayChanged(this);
            AppState.display.setCurrent(errorForm);
        } catch (Exception e) {
            errorForm = null;
        }
    }

    // throws any exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets the original throwable escape unchanged; the return type exists
        // only so callers can write throw rethrow(...).
        throw (T) thrown;
    }
}

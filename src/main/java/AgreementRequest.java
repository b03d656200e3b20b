/*
 * Sends a command request to command.ashx with the stored number and password, fixed command
 * values, the current language, and the trial and agree-only flags. The reply goes to a handler
 * picked by agreeOnly. Any failure while building or sending the request is rethrown unchecked as
 * an IOException. showMessage puts up an error MenuScreen. onCommand treats any command on that
 * screen as acknowledgement, resumes AppState.currentScreen and clears the alert.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class AgreementRequest extends ActionForm {

    /**
     * Set by showAlert and cleared by release or when building the screen fails. onCommand acts
     * only while this is non-null and is the form being shown.
     */
    private MenuScreen alert;
    /**
     * Sets both the agreeonly parameter value and which handler receives the reply.
     */
    private boolean agreeOnly;
    
    public AgreementRequest(final boolean agreeOnly) {
        super();

        this.agreeOnly = agreeOnly;
    }
    
    public final void release() {
        alert = null;
    }
    
    public final void start(final Object data) {
        try {
            HttpClient client = AppState.http;
            // The client is shared through AppState, so it is reset before this request's
            // parameters are appended.
            client.reset();
            
            client.paramNames.addElement("mobile");
            client.paramNames.addElement("password");
            client.paramNames.addElement("cmdID");
            client.paramNames.addElement("key");
            client.paramNames.addElement("lang");
            client.paramNames.addElement("page");
            client.paramNames.addElement("rows");
            client.paramNames.addElement("agreeonly");

            // Values pair with the names above by position, so both lists must keep the same order
            // and the same length (eight each).
            client.paramValues.addElement(AppState.settings.get("NUMBER"));
            client.paramValues.addElement(AppState.settings.get("PASSWORD"));
            client.paramValues.addElement("4");
            client.paramValues.addElement("10");
            client.paramValues.addElement(AppState.languageId+"");
            client.paramValues.addElement("1");
            // The rows value is "3" when HandsetCanvas.trial is set, otherwise "0".
            client.paramValues.addElement(HandsetCanvas.trial ? "3" : "0");
            client.paramValues.addElement(agreeOnly ? "1" : "0");

            // A full request is answered by AgreementScreen. An agree-only request is answered by
            // a verifying CheckUserRequest in mode 2.
            ActionForm screen = !agreeOnly ? new AgreementScreen() : new CheckUserRequest(true, 2);
            client.doRequest(SiteConstants.siteDir + "/command.ashx", screen, true, true);
        } catch (Exception e) {
            // rethrow never returns. The throw keyword only satisfies the compiler, and the
            // IOException propagates unchecked.
            throw rethrow(new IOException("getAgreement.doRequest(): " + e));
        }
    }
    
    public final void show() {
    }
    
    /**
     * Always reports not busy.
     */
    public final boolean isBusy() { return false; }
    
    public final boolean showMessage(final String message) {
        // A null message falls back to string "28".
        showAlert(message != null ? message : AppState.strings.lookup("28"));
        
        return true;
    }

    public final void onCommand(final Command c, final Displayable d) {
        try {
            
            // A null command is ignored.
            if(c == null) {
                return;
            }
            
            // Any command on the alert counts as OK. If resuming the current screen fails,
            // ErrorScreen runs instead. Clearing alert afterwards makes later presses no-ops.
            if(alert != null && getShownFormId() == alert.hashCode()) {
                //ok pressed
                try {
                    AppState.currentScreen.show();
                } catch (Exception e) {
                    new ErrorScreen().start(null);
                }
                release();
            }

        } catch (Exception e) {
            TextUtils.log("getAgreement.commandAction(): " + e);
        }
    }
    
    /**
     * Builds an error MenuScreen over the current displayable with the errb icon, the message, an
     * empty string and short string "8". If any step throws, alert is reset to null, so onCommand
     * ignores later commands.
     */
    private void showAlert(String message) {
        try {
        alert = new MenuScreen(this, AppState.display.getCurrent(),
                            TextUtils.loadIcon("/icons/errb.png"),
                            message,
                            "",
                            AppState.strings.lookupShort("8"));
        alert.setHeader(AppState.logo, AppState.strings.lookup("0"));
        alert.setSubTitle(AppState.strings.lookup("11"));
        alert.onDisplayChanged(this);
        AppState.display.setCurrent(alert);
        } catch (Exception e) {
            alert = null;
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original Throwable is thrown as is, and callers need no
        // throws clause for it.
        throw (T) thrown;
    }
    
}

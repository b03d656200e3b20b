/*
 * Runs a user check in two roles chosen by verifyOnly. When sending, it posts the stored
 * credentials, app version and a first-sync value to command.ashx, and registers a verifying
 * CheckUserRequest of the same mode as the reply handler. When verifying, it parses that reply
 * from AppState.http: the text after the #WL_VALID_RESPONSE# marker gives a response code, a new
 * AppState.serviceLevel and an optional FS free-space value. It then updates FIRST_SYNC, clears
 * folder stores on request, and passes control to ProvisioningScreen. A failed parse shows an
 * error MenuScreen, whose commands retry according to mode or exit the app.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class CheckUserRequest extends ActionForm {
    /**
     * True means start parses the reply already held by AppState.http instead of sending a
     * request.
     */
    private boolean verifyOnly;
    /**
     * Mode 1 can force empty credentials. Mode 2 skips the FIRST_SYNC update and retries through
     * an agree-only AgreementRequest. Mode 3 retries through LoginForm.
     */
    private int mode = 1;
    /**
     * Replaced by the parsed key part, or by the code given to showError. showForm reads its flag
     * 16.
     */
    private int response = 2;
    private MenuScreen form;
    
    public CheckUserRequest(boolean verifyOnly, int mode) {
        super();

        this.verifyOnly = verifyOnly;
        this.mode = mode;
    }
    
    private void sendCheckUser() {
        try {
            HttpClient client = AppState.http;
            client.reset();
            
            client.paramNames.addElement("mobile");
            client.paramNames.addElement("password");
            client.paramNames.addElement("cmdID");
            client.paramNames.addElement("ver");
            client.paramNames.addElement("firstTry");
            
            // In mode 1 with service level 2, the number and password are sent as empty strings.
            boolean forceFirstTry = 
                    mode == 1 && AppState.serviceLevel == 2;
                        
            client.paramValues.addElement(forceFirstTry ? "" : AppState.settings.get("NUMBER"));
            client.paramValues.addElement(forceFirstTry ? "" : AppState.settings.get("PASSWORD"));
            client.paramValues.addElement("1");
            client.paramValues.addElement(TextUtils.getAppPropertyOr("MIDlet-Version", ""));
            // Sends "0" when AppState.serviceLevel has flag 1; otherwise sends the stored FIRST_SYNC
            // value, which defaults to "1".
            client.paramValues.addElement(TextUtils.hasFlag(AppState.serviceLevel, 1) ? "0" : AppState.settings.get("FIRST_SYNC"));
            
            // The handler is a new instance with verifyOnly true, so the reply is parsed by the
            // else branch of start.
            client.doRequest(SiteConstants.siteDir + "/command.ashx", 
                    new CheckUserRequest(true, mode), true, true);
        } catch (Exception e) {
            // Send failures are only logged. No error screen is shown here.
            TextUtils.log("CheckUser.doRequest(): " + e);
        }
    }
    
    public final void start(final Object data) {
        if(!verifyOnly) {
            sendCheckUser();
        } else {
            try {
                HttpClient client = AppState.http;

                //** Extract data
                String msg;
                try {
                    msg = client.decodeBytes(client.responseBody);
                } catch (Exception e) {
                    TextUtils.log("UTF-8 error: " + e);
                    throw e;
                }
                
                // A missing marker throws into the outer catch, which shows the error form.
                int pos = msg.indexOf("#WL_VALID_RESPONSE#");
                if(pos == -1) {
                    throw new Exception("Invalid response: " + msg);
                }
                
                String answer = msg.substring(pos + "#WL_VALID_RESPONSE#".length()).trim();

                // Everything from "FS" onward is cut off and its value part goes to
                // AppState.serverFreeSpace, so the key and value parsed below come only from the
                // text before it.
                int i = answer.indexOf("FS");
                if(i > -1) {
                    AppState.serverFreeSpace = TextUtils.parseIntSafe(TextUtils.getValuePart(answer.substring(i).trim()));

                    answer = answer.substring(0, i).trim();
                }

                // The key part becomes the response flags. The value part replaces
                // AppState.serviceLevel, which the next send and Settings read.
                this.response = TextUtils.parseIntSafe(TextUtils.getKeyPart(answer));
                AppState.serviceLevel = TextUtils.parseIntSafe(TextUtils.getValuePart(answer));
                
                // Bit 1 clears FIRST_SYNC, except in mode 2 or when AppState.serviceLevel has flag 1.
                if(TextUtils.hasFlag(this.response, 1) && mode != 2) {
                    if(!TextUtils.hasFlag(AppState.serviceLevel, 1)) {
                        AppState.settings.setBoolean("FIRST_SYNC", false);
                    }
                }
                
                // Flag 64 wipes all folder data and deletes its stores before provisioning
                // continues.
                if(TextUtils.hasFlag(this.response, 64)) {
                    TextUtils.log("* Force first try occurred by server");
                    FolderList.clearAll();
                    FolderList.deleteStores();
                }
                
                new ProvisioningScreen(this.response, mode).start(null);

            } catch (Exception e) {
                // Bit 16 is ORed into whatever response holds so far. For example, if parsing
                // failed before the key was read, the default 2 becomes 18, and flag 16 makes the
                // form show short string "57".
                showError(null, response | 0x10);
            }
        }        
    }
    
    public final void onCommand(final Command c, final Displayable d) {
        try {
            if(c == null) {
                return;
            }
            
            // Commands are handled only while the error form is the one on screen.
            if(form != null && getShownFormId() == form.hashCode()) {
                // On confirm, the main menu is shown first, then the step is retried by mode: 2
                // sends the agree-only request, 3 opens LoginForm, and any other mode sends
                // the check again.
                if (c == leftCommand) {
                    
                    (AppState.popup = new PopupDialog()).showCanvas(null, AppState.strings.lookup("67"));
                    
                    if(mode == 2) {
                        
                        new AgreementRequest(true).start(null);
                        
                    } else if(mode == 3) {
                        
                        new LoginForm().start(null);
                        
                    } else {
                        
                        new CheckUserRequest(false, mode).start(null);
                    }
                    
                    // Clears the command references and the form, so a second press matches
                    // nothing.
                    release();
                    
                } else if(c == rightCommand) {

                    // Any popup is stopped before the app exits.
                    if (AppState.popup != null) AppState.popup.stop();
                    
                    AppState.exitApp();
                }
            }
        } catch (Exception e) {
            TextUtils.log("CheckUser.commandAction(): " + e);
        }
    }
    
    public final void show() {
    }
    
    public final void release() {
        // Once these are null, onCommand can no longer match a command against them.
        leftCommand = rightCommand = null;
        form = null;
    }
    
    public final boolean isBusy() { return false; }

    public final boolean showError(final String message, final int code) {

        // The code replaces response before the form is built, so showForm sees this code's flag
        // 16.
        response = code;

        return showMessage(message);
    }
    
    public final boolean showMessage(final String message) {
        // A null message falls back to string "28".
        showForm(message != null ? message : AppState.strings.lookup("28"));
        
        return true;
    }
    
    private void showForm(String message) {
        try {
        // The fourth argument is short string "57" only when response has flag 16, otherwise it is
        // empty.
        form = new MenuScreen(this, AppState.display.getCurrent(),
                TextUtils.loadIcon("/icons/errb.png"),
                message, 
                TextUtils.hasFlag(response, 16) ? 
                    AppState.strings.lookupShort("57") : "",
                AppState.strings.lookupShort("14"));
        form.setHeader(AppState.logo, AppState.strings.lookup("0"));
        form.setSubTitle(" ");
        form.onDisplayChanged(this);
        AppState.display.setCurrent(form);
        } catch (Exception e) {
            // On failure form stays null, so onCommand ignores commands.
            form = null;
        }
    }
}

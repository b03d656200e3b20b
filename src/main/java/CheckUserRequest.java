import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class CheckUserRequest extends BaseScreen {
    private boolean verifyOnly;
    private int mode = 1;
    private int response = 2;
    private Form form;
    
    public CheckUserRequest(boolean verifyOnly, int mode) {
        super();

        this.verifyOnly = verifyOnly;
        this.mode = mode;
    }
    
    /**
     * Sends the check; the reply is parsed by a verifying instance that keeps the same mode.
     */
    private void sendCheckUser() {
        try {
            HttpClient client = AppState.http;
            client.reset();
            
            client.paramNames.addElement("mobile");
            client.paramNames.addElement("password");
            client.paramNames.addElement("cmdID");
            client.paramNames.addElement("ver");
            client.paramNames.addElement("firstTry");
            
            // In mode 1 with state 2, the number and password are sent empty.
            boolean forceFistTry = 
                    mode == 1 && AppState.state == 2;
                        
            client.paramValues.addElement(forceFistTry ? "" : AppState.settings.get("NUMBER"));
            client.paramValues.addElement(forceFistTry ? "" : AppState.settings.get("PASSWORD"));
            client.paramValues.addElement("1");
            client.paramValues.addElement(TextUtils.getAppPropertyOr("MIDlet-Version", AppState.version));
            // Sends "0" when AppState.mode has flag 1; otherwise sends the stored FIRST_SYNC
            // value, which defaults to "1".
            client.paramValues.addElement(TextUtils.hasFlag(AppState.mode, 1) ? "0" : AppState.settings.get("FIRST_SYNC"));
            
            client.request(ServerConfig.baseUrl + "/command.ashx", 
                    new CheckUserRequest(true, mode), true, true);
        } catch (Exception e) {
            TextUtils.log("CheckUser.doRequest(): " + e);
        }
    }
    
    public final void run(final Object data) {
        if(!verifyOnly) {
            sendCheckUser();
        } else {
            try {
                HttpClient client = AppState.http;

                //** Extract data
                String msg;
                try {
                    msg = client.bytesToString(client.response);
                } catch (Exception e) {
                    TextUtils.log("UTF-8 error: " + e);
                    throw e;
                }
                
                int pos = msg.indexOf("#WL_VALID_RESPONSE#");
                if(pos == -1) {
                    throw new Exception("Invalid response: " + msg);
                }
                
                // The answer has the form "key=value", optionally followed by an "FS" free-space
                // tail that is parsed and removed first. The key becomes the response bitmask and
                // the value the server flags.
                String answer = msg.substring(pos + "#WL_VALID_RESPONSE#".length()).trim();

                int i = answer.indexOf("FS");
                if(i > -1) {
                    AppState.freeSpace = TextUtils.parseLongSafe(TextUtils.getValuePart(answer.substring(i).trim()));

                    answer = answer.substring(0, i).trim();
                }

                this.response = TextUtils.parseIntSafe(TextUtils.getKeyPart(answer));
                AppState.serverFlags = TextUtils.parseIntSafe(TextUtils.getValuePart(answer));
                
                // Bit 1 clears FIRST_SYNC, except in mode 2 or when AppState.mode has flag 1.
                if(TextUtils.hasFlag(this.response, 1) && mode != 2) {
                    if(!TextUtils.hasFlag(AppState.mode, 1)) {
                        AppState.settings.setBoolean("FIRST_SYNC", false);
                    }
                }
                
                if(TextUtils.hasFlag(this.response, 64)) {
                    TextUtils.log("* Force first try occurred by server");
                    AppMidlet.forceFirstTry();
                }
                
                new NextStep(this.response, mode).run(null);

            } catch (Exception e) {
                // Bit 16 is added so the error form offers the extra "57" button. A failure before
                // parsing keeps the initial 2, giving 18.
                showError(null, response | 0x10);
            }
        }        
    }
    
    public final void onCommand(final Command c, final Displayable d) {
        try {
            if(c == null) {
                return;
            }
            
            if(form != null && activeFormId() == form.hashCode()) {
                // On confirm, the main menu is shown first, then the step is retried by mode: 2
                // sends the agree-only request, 3 runs CommandHandler, and any other mode sends
                // the check again.
                if (c == confirmCommand) {
                    
                    AppState.display.setCurrent(AppState.mainMenu);
                    
                    if(mode == 2) {
                        
                        new AgreementRequest(true).run(null);
                        
                    } else if(mode == 3) {
                        
                        new CommandHandler().run(null);
                        
                    } else {
                        
                        new CheckUserRequest(false, mode).run(null);
                    }
                    
                    dispose();
                    
                } else if(c == cancelCommand) {

                    AppState.mainMenu.refresh();
                    
                    AppState.restart();
                }
            }
        } catch (Exception e) {
            TextUtils.log("CheckUser.commandAction(): " + e);
        }
    }
    
    public final void resume() {
    }
    
    public final void dispose() {
        confirmCommand = cancelCommand = null;
        form = null;
    }
    
    public final boolean canGoBack() { return false; }

    public final boolean showError(final String message, final int code) {

        response = code;

        return showMessage(message);
    }
    
    public final boolean showMessage(final String message) {
        showForm(message != null ? message : AppState.strings.lookup("28"));
        
        return true;
    }
    
    private void showForm(String message) {
        form = Form.create(this, 
                " ",
                message, 
                "/icons/errb.png",
                TextUtils.hasFlag(response, 16) ? 
                    AppState.strings.lookupShort("57") : "",
                AppState.strings.lookupShort("14"));
    }
}

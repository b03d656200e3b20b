import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class TermsOfUse extends ActionForm {

    /**
     * Decides what endFlow does and is passed on to GetPageCmd when paging.
     */
    private int mode = 0;
    /**
     * The constructor value is replaced in start by the page number from the reply. Next and
     * previous change it by one before requesting.
     */
    private int page;
    /**
     * Error screen from showError. While it is shown, OK returns to AppState.currentScreen.
     */
    private MenuScreen form;
    private MenuScreen termsForm;

    private CommandMenu nav;
    private Command nextCmd, prevCmd, okCmd;
    /**
     * Set only while reading the reply, from the #Prev# and #Next# marker lines.
     */
    private boolean hasPrev = false;
    private boolean hasNext = false;

    public TermsOfUse(final int page, final int mode) {
        super();

        this.page = page;
        this.mode = mode;
    }

    public final void start(final Object data) {
        String answer = "";
        HttpClient client = AppState.http;

        try {
            //** Extract data
            try {
                // A decoding failure is logged and rethrown, so the error form is shown.
                answer = client.decodeBytes(client.responseBody);
            } catch (Exception e) {
                TextUtils.log("UTF-8 error: " + e);
                throw e;
            }

            if (answer.indexOf("#WL_VALID_RESPONSE#") == -1) {
                throw new Exception("Invalid response");
            }

            //load terms
            termsForm = new MenuScreen(this);
            // Scrolling is stopped in release before the form is dropped.
            termsForm.requestScroll();

            // The reply is split into fields sized to the form width minus 7. Field 1 carries the
            // page number after '/', and the content starts at field 2.
            Vector items = TextUtils.wrapText(answer,
                    MenuScreen.createFont(64, 0, 0),
                    termsForm.viewport.width - 7);

            //store current page
            this.page = TextUtils.parseIntSafe(
                    TextUtils.afterChar((String) items.elementAt(1), '/'));

            termsForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
            termsForm.setSubTitle(AppState.strings.lookup("11"));
            termsForm.showValuesOnly();

            String text;
            // Items are added in reply order, and blank lines are skipped.
            for (int i = 2, length = items.size(); i < length; i++) {
                text = ((String) items.elementAt(i)).trim();
                if (text.length() > 0) {
                    if ("#Next#".equals(text)) {
                        hasNext = true;
                    } else if ("#Prev#".equals(text)) {
                        hasPrev = true;
                    } else {
                        MenuItem item = new MenuItem(new String[]{text}, MenuScreen.themeGradient);
                        item.selectable = false;
                        item.multiline = true;
                        termsForm.addItem(item);
                    }
                }
            }

            // Must run after the loop, because the commands depend on hasNext and hasPrev.
            buildNav();

            show();

            // Registering as current screen lets the error form's OK come back here through
            // currentScreen.show().
            AppState.currentScreen = this;

        } catch (Exception e) {
            TextUtils.log("TermsOfUse.todo():" + e.getMessage());

            // Any failure during start shows the generic string "28".
            showMessage(null);
        }
    }

    public final void release() {
        if (termsForm != null) {
            // Stops the scrolling started by requestScroll before the form is dropped.
            termsForm.stopScrolling();
        }

        termsForm = null;
        form = null;

        okCmd = nextCmd = prevCmd = null;
        nav = null;
    }

    public final boolean showMessage(final String message) {
        showError(message != null ? message : AppState.strings.lookup("28"));
        return true;
    }

    public final void show() {
        if (termsForm != null) {
            // Does nothing but log when start failed before termsForm was built.
            termsForm.onDisplayChanged(this);

            AppState.display.setCurrent(termsForm);

        } else {
            TextUtils.log("TermsOfUse.FormEx not iniatilized");
        }
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Commands go into the menu only when both directions exist. With next only, nextCmd is
     * created but not added, and its label becomes the soft key. With both, the label is "" and
     * the left soft key opens the menu instead.
     */
    public final CommandMenu buildNav() {
        nav = new CommandMenu(this, termsForm);
        okCmd = new Command(AppState.strings.lookupShort("8"), Command.SCREEN, 1);
        if (hasNext) {
            nextCmd = new Command(AppState.strings.lookup("50"), Command.SCREEN, 3);
            if(hasPrev) {
                nav.addCommand(nextCmd);
            }
        }
        if (hasPrev) {
            prevCmd = new Command(AppState.strings.lookup("51"), Command.SCREEN, 4);
            if(hasNext) {
                nav.addCommand(prevCmd);
            }
        }

        // The first label is "" with both directions or with neither. With one direction it is
        // that command's label. The last label is always OK.
        nav.setSoftKeys((hasNext && hasPrev)
                    ? ""
                    : ((hasNext && nextCmd != null) 
                            ? nextCmd.getLabel() 
                            : (prevCmd != null ? prevCmd.getLabel() : "")), 
                        null, 
                        okCmd.getLabel(), 
                        false);

        return nav;
    }

    /**
     * Builds an error MenuScreen with the errb icon and short string "8". On failure form is null,
     * so onCommand ignores it.
     */
    private void showError(final String message) {
        try {
        form = new MenuScreen(this, AppState.display.getCurrent(),
                TextUtils.loadIcon("/icons/errb.png"),
                message,
                "",
                AppState.strings.lookupShort("8"));
        form.setHeader(AppState.logo, AppState.strings.lookup("0"));
        form.setSubTitle(AppState.strings.lookup("11"));
        form.onDisplayChanged(this);
        AppState.display.setCurrent(form);
        } catch (Exception e) {
            form = null;
        }
    }

    /**
     * OK on the terms ends the flow according to mode: 0 shows ErrorScreen and releases the form, 2
     * shows a popup and sends the full agreement request, and any other mode reopens ProfileOperationForm.
     */
    private void endFlow() {

        if (mode == 0) {
            new ErrorScreen().start(null);
            release();
        } else if (mode == 2) {
            AppState.popup = new PopupDialog();
            AppState.popup.showCanvas(null, AppState.strings.lookup("39"));
            new AgreementRequest(false).start(null);
        } else {
            // Reopens ProfileOperationForm with its static flags and itemTypes.
            new ProfileOperationForm(ProfileOperationForm.flags, ProfileOperationForm.itemTypes).start(null);
        }
    }

    public final void onCommand(final Command c, final Displayable d) {
        if(c == null) {
            return;
        }
        
        try {
            
            if(c == leftAltCommand) {

                // With one direction the soft key forwards to that command. With neither, prevCmd
                // is null and the recursive call returns at the null check.
                if(hasNext && hasPrev) {
                    nav.showMenu();
                } else {
                    if(hasNext) {
                        onCommand(nextCmd, d);
                    } else {
                        onCommand(prevCmd, d);
                    }
                }
                
            } else if(c == rightAltCommand) {
                
                // The right soft key acts as OK.
                onCommand(okCmd, d);
                
            } else {
                
                if (c == okCmd) {
                    
                    //ok pressed
                    endFlow();
                    
                } else if (c == nextCmd) {

                    // page is incremented before the request, so page 3 requests 4. The field
                    // keeps the new value even if the request fails.
                    new GetPageCmd(++page, mode).start(null);
                    
                } else if (c == prevCmd) {

                    new GetPageCmd(--page, mode).start(null);
                    
                } else if(form != null && getShownFormId() == form.hashCode()) {
                    
                    //ok pressed
                    try {
                        AppState.currentScreen.show();
                    } catch (Exception e) {
                        endFlow();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure while handling a command shows the generic message.
            showMessage(null);
        }
    }
}

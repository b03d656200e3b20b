/*
 * Decides what follows a login or registration reply from a set of status bits, showing warning or
 * info dialogs where needed. It then opens the main menu, an agreement request, a sync or the
 * login form. start first filters the status, then routes by mode: 2 finishes a sign-in, 3 checks
 * a re-authentication, and any other mode runs handleStatus. onCommand tells which inherited
 * dialog is on screen and continues the same decision from the user's answer. A failure in start
 * becomes an error dialog with bit 0x10 added to the status.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ProvisioningScreen extends BaseForm {
    public ProvisioningScreen(int status, int mode) {
        // status and mode are fields inherited from BaseForm and are read by every method below.
        this.status = status;
        this.mode = mode;
    }

    /**
     * The first screen: the login form, unless the login is saved (or comes from the app
     * properties), in which case the sign-in starts by itself.
     */
    public static final void openSignInScreen() {
        // The remember flag is true only when SAVE_DATA equals "1"; profile 3, or a remembered
        // login with a stored number, goes to the splash screen instead of the login form.
        AppState.rememberLogin = AppState.settings.get("SAVE_DATA").equals("1");
        if (AppState.profile == 3 || (AppState.rememberLogin && AppState.settings.get("NUMBER").length() > 0)) {
            new SplashScreen(false, false).start(null);
        } else {
            new LoginForm().start(null);
        }
    }

    public final void start(Object args) {
        try {
            // filterFlags runs before any routing, so every later check sees the filtered bits.
            status = filterFlags(status);
            switch (mode) {
                default:
                    handleStatus();
                    break;
                case 2:  //sign-in complete
                    completeSignIn();
                    break;
                case 3: //reauth
                    // A re-authentication must already be signed in; otherwise the throw leads to
                    // the error dialog below.
                    if (AppState.signedIn) {
                        new MainMenuScreen().start(null);
                        if (AppState.popup != null) AppState.popup.stop();
                        release();
                    } else throw new Exception("Unexcepted login state occurred");
                    break;
            }
        } catch (Exception ex) {
            showErrorWithFlags(null, status | 0x10);
        }
    }

    private void continueWithStatus(boolean fromAlert) {
        boolean registerUser = false;
        // Bit 1024 blocks registration outright; otherwise a first run or status bit 2 asks for
        // it. Example: status 2 registers, while status 1026 (1024 plus 2) goes to
        // openStartScreen.
        if (TextUtils.hasFlag(status, 1024)) registerUser = false;
        else {
            if (AppState.settings.get("FIRST_RUN").equals("1")
                    || TextUtils.hasFlag(status, 2))
                registerUser = true;
        }
        if (registerUser) {
            // With fromAlert, the session display is shown before registration, and this screen
            // is released afterwards.
            if (fromAlert) (AppState.popup = new PopupDialog()).showCanvas(null, AppState.strings.lookup("67"));
            new AgreementRequest(false).start(null);
        } else openStartScreen();
        // The screen is released only when the call came from a dialog answer.
        if (fromAlert) release();
    }

    public final void handleStatus() {
        try {
            // Checks run in a fixed order: bit 4, then 32, 256, 512, then 8 or 16, and only then
            // the login bits 1 and 2; e.g. status 36 (32 plus 4) shows only the bit-4 warning.
            if (TextUtils.hasFlag(status, 4)) {
                showAlert("/icons/wrnb.png", AppState.strings.lookup("54"),
                        "", AppState.strings.lookup("14"));
            } else if (TextUtils.hasFlag(status, 32)) {
                showAlert("/icons/wrnb.png", AppState.strings.lookup("55"),
                        AppState.strings.lookup("56"), AppState.strings.lookup("14"));
            } else if (TextUtils.hasFlag(status, 256)) {
                showInfo("/icons/infb.png", AppState.strings.lookupShort("122"),
                        AppState.strings.lookupShort("124"), AppState.strings.lookup("14"));
            } else if (TextUtils.hasFlag(status, 512)) {
                showInfo("/icons/infb.png", AppState.strings.lookupShort("123"),
                        AppState.strings.lookupShort("16"), AppState.strings.lookup("17"));

            } else if (TextUtils.hasFlag(status, 8)
                    || TextUtils.hasFlag(status, 16)) {
                showMessage(null);

            } else {
                // While a login is pending, bits 1 or 2 go through continueWithStatus, which also
                // weighs bit 1024 and the first-run setting.
                if (AppState.pendingLogin && (TextUtils.hasFlag(status, 1)
                        || TextUtils.hasFlag(status, 2)) ) {
                    continueWithStatus(false);

                } else if (TextUtils.hasFlag(status, 1)) {
                    // not the first run - go straight to the main menu
                    if (!AppState.settings.get("FIRST_RUN").equals("1")) {
                        normalizeItemTypes();
                        new MainMenuScreen().start(null);
                        if (AppState.popup != null) AppState.popup.stop();
                        release();
                    } else { // first run - register
                        new AgreementRequest(false).start(null);
                    }

                } else if (TextUtils.hasFlag(status, 2)) {
                    new AgreementRequest(false).start(null);
                } else throw new Exception("Invalid status: " + status);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void completeSignIn() {
        try {
            // Bits 8 or 16 show the error; otherwise bit 1 is required, and the first-run flag is
            // cleared before the menu opens.
            if (TextUtils.hasFlag(status, 8) || TextUtils.hasFlag(status, 16)) {
                showMessage(null);
            } else {
                if (TextUtils.hasFlag(status, 1)) {
                    AppState.settings.setBoolean("FIRST_RUN", false);
                    normalizeItemTypes();
                    new MainMenuScreen().start(null);
                    if (AppState.popup != null) AppState.popup.stop();
                    release();
                } else throw new Exception("Invalid status: " + status);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Yes on the 512 question: the dispatch goes on with the remaining status bits. */
    public final void onBack() {
        handleStatus();
    }

    private void openStartScreen() {
        // currentScreen is set to one fresh main menu before the sync starts, while a second main
        // menu is handed to the sync.
        AppState.currentScreen = new MainMenuScreen();
        new SyncCommand(0, 10, null, new MainMenuScreen()).start(null);
        if (AppState.popup != null) AppState.popup.updateMessage(AppState.strings.lookup("67"));
    }

    public final void onCommand(Command command, Displayable d) {
        try {
            if (command == null) return;

            // Answers to showAlert dialogs: a bit-4 warning exits on any command, and a bit-32
            // warning exits on right; on left it follows the same order as handleStatus from bit
            // 256 on.
            if (alertScreen != null && getShownFormId() == alertScreen.hashCode()) {
                if (TextUtils.hasFlag(status, 4)) {
                    if (AppState.popup != null) AppState.popup.stop();
                    AppState.exitApp();
                } else if (TextUtils.hasFlag(status, 32)) {
                    if (command == leftCommand) {
                        if (TextUtils.hasFlag(status, 256)) {
                            showInfo("/icons/infb.png", AppState.strings.lookupShort("122"),
                                    AppState.strings.lookupShort("16"), AppState.strings.lookup("14"));
                        } else if (TextUtils.hasFlag(status, 512)) {
                            showInfo("/icons/infb.png", AppState.strings.lookupShort("123"),
                                    AppState.strings.lookupShort("16"), AppState.strings.lookup("17"));
                        } else if (AppState.pendingLogin && (TextUtils.hasFlag(status, 1) || TextUtils.hasFlag(status, 2)) ) {
                            continueWithStatus(true);
                        } else if (TextUtils.hasFlag(status, 1)) {
                            // On a first run a new popup is shown and registration starts;
                            // otherwise the item types are normalized and the menu opens, and the
                            // screen is released in both cases.
                            if (AppState.settings.get("FIRST_RUN").equals("1")) {
                                (AppState.popup = new PopupDialog()).showCanvas(null, AppState.strings.lookup("67"));
                                new AgreementRequest(false).start(null);
                            } else {
                                normalizeItemTypes();
                                new MainMenuScreen().start(null);
                                if (AppState.popup != null) AppState.popup.stop();
                            }
                            release();
                        } else if (TextUtils.hasFlag(status, 2)) {
                            (AppState.popup = new PopupDialog()).showCanvas(null, AppState.strings.lookup("67"));
                            new AgreementRequest(false).start(null);
                            release();
                        }
                    } else if (command == rightCommand) {
                        if (AppState.popup != null) AppState.popup.stop();
                        release();
                        AppState.exitApp();
                    }
                }
            }
            // handleCommand runs for every command, including those handled above, before the
            // error-dialog check.
            handleCommand(command);
            if (errorScreen != null && getShownFormId() == errorScreen.hashCode()) {
                // On the error dialog, left retries behind a new popup: mode 2 repeats the
                // agreement request, mode 3 reopens the login form, and any other mode reruns the
                // user check with the same mode; right exits.
                if (command == leftCommand) {
                    (AppState.popup = new PopupDialog()).showCanvas(null, AppState.strings.lookup("67"));
                    if (mode == 2) new AgreementRequest(true).start(null);
                    else if (mode == 3) new LoginForm().start(null);
                    else new CheckUserRequest(false, mode).start(null);
                    release();
                } else if (command == rightCommand) {
                    if (AppState.popup != null) AppState.popup.stop();
                    AppState.exitApp();
                }
            }
        } catch (Exception e) {
            // Failures here are only logged.
            TextUtils.log("CarrierProvisioning.commandAction(): " + e);
        }
    }

    // throws any exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets the original throwable escape unchanged; the return type only
        // allows callers to write throw rethrow(...).
        throw (T) thrown;
    }
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ProvisioningScreen extends NetworkScreen {
    public ProvisioningScreen(int status, int mode) {
        this.status = status;
        this.mode = mode;
    }

    public static final void openSignInScreen() {
        new SetupScreen(false, 1).start(null);
    }

    public final void start(Object args) {
        try {
            // The status is normalised first. On any failure, the error alert shows it with bit
            // 0x10 added.
            status = resolveStatus(status);
            switch (mode) {
                default:
                    handleStatus();
                    break;
                case 2:  //sign-in complete
                    completeSignIn();
                    break;
                case 3: //reauth
                    if (AppState.signedIn) {
                        new MainMenuScreen().start(null);
                        AppState.session.reset();
                        release();
                    } else throw new Exception("Unexcepted login state occurred");
                    break;
            }
        } catch (Exception ex) {
            showStatusError(null, status | 0x10);
        }
    }

    private void continueWithStatus(boolean useTransform) {
        boolean registerUser = false;
        // Flag 1024 always suppresses registration. Otherwise a first run or flag 2 leads to
        // registration.
        if (TextUtils.hasFlag(status, 1024)) registerUser = false;
        else {
            if (AppState.settings.get("FIRST_RUN").equals("1")
                    || TextUtils.hasFlag(status, 2))
                registerUser = true;
        }
        if (registerUser) {
            // With useTransform, the session display is shown before registration, and this screen
            // is released afterwards.
            if (useTransform) AppState.display.setCurrent(AppState.session);
            new RegistrationScreen(false).start(null);
        } else openStartScreen();
        if (useTransform) release();
    }

    public final void handleStatus() {
        try {
            // The alert and info flags are checked in a fixed order. The first matching one wins,
            // and 8 or 16 mean an error.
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
                handleError(null);

            } else {
                // A pending login with flag 1 or 2 is resolved by continueWithStatus without any
                // display switch.
                if (AppState.pendingLogin && (TextUtils.hasFlag(status, 1)
                        || TextUtils.hasFlag(status, 2)) ) {
                    continueWithStatus(false);

                } else if (TextUtils.hasFlag(status, 1)) {
                    // not the first run - go straight to the main menu
                    if (!AppState.settings.get("FIRST_RUN").equals("1")) {
                        persistLogin();
                        new MainMenuScreen().start(null);
                        AppState.session.reset();
                        release();
                    } else { // first run - register
                        new RegistrationScreen(false).start(null);
                    }

                } else if (TextUtils.hasFlag(status, 2)) {
                    new RegistrationScreen(false).start(null);
                } else throw new Exception("Invalid status: " + status);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void completeSignIn() {
        try {
            // Sign-in only succeeds with flag 1. It clears the first-run mark before storing the
            // login.
            if (TextUtils.hasFlag(status, 8) || TextUtils.hasFlag(status, 16)) {
                handleError(null);
            } else {
                if (TextUtils.hasFlag(status, 1)) {
                    AppState.settings.put("FIRST_RUN", false);
                    persistLogin();
                    new MainMenuScreen().start(null);
                    AppState.session.reset();
                    release();
                } else throw new Exception("Invalid status: " + status);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void openStartScreen() {
        // currentScreen is set before the progress screen starts so that it has a loading screen
        // to return to.
        AppState.currentScreen = new LoadingScreen();
        new ProgressScreen(0, 10, null, new LoadingScreen()).start(null);
        if (AppState.transferManager != null) TransferManager.instance.update(AppState.strings.lookup("67"));
    }

    public final void commandAction(Command command, Displayable d) {
        try {
            if (command == null) return;

            if (alertForm != null && currentId() == alertForm.hashCode()) {
                // On the alert, flag 4 always exits. Flag 32 then branches on confirm or cancel,
                // following the handleStatus order.
                if (TextUtils.hasFlag(status, 4)) {
                    AppState.session.reset();
                    AppState.exitApp();
                } else if (TextUtils.hasFlag(status, 32)) {
                    if (command == confirmCommand) {
                        if (TextUtils.hasFlag(status, 256)) {
                            showInfo("/icons/infb.png", AppState.strings.lookupShort("122"),
                                    AppState.strings.lookupShort("16"), AppState.strings.lookup("14"));
                        } else if (TextUtils.hasFlag(status, 512)) {
                            showInfo("/icons/infb.png", AppState.strings.lookupShort("123"),
                                    AppState.strings.lookupShort("16"), AppState.strings.lookup("17"));
                        } else if (AppState.pendingLogin && (TextUtils.hasFlag(status, 1) || TextUtils.hasFlag(status, 2)) ) {
                            continueWithStatus(true);
                        } else if (TextUtils.hasFlag(status, 1)) {
                            if (AppState.settings.get("FIRST_RUN").equals("1")) {
                                AppState.display.setCurrent(AppState.session);
                                new RegistrationScreen(false).start(null);
                            } else {
                                persistLogin();
                                new MainMenuScreen().start(null);
                                AppState.session.reset();
                            }
                            release();
                        } else if (TextUtils.hasFlag(status, 2)) {
                            AppState.display.setCurrent(AppState.session);
                            new RegistrationScreen(false).start(null);
                            release();
                        }
                    } else if (command == cancelCommand) {
                        AppState.session.reset();
                        release();
                        AppState.exitApp();
                    }
                }
            }
            // The base handling runs on every command, including ones already handled for the
            // alert.
            handleCommand(command);
            if (infoForm != null && currentId() == infoForm.hashCode()) {
                if (command == confirmCommand) {
                    AppState.display.setCurrent(AppState.session);
                    // The mode chooses the next screen: 2 starts registration, 3 starts
                    // re-authentication, and others start setup.
                    if (mode == 2) new RegistrationScreen(true).start(null);
                    else if (mode == 3) new ReauthScreen().start(null);
                    else new SetupScreen(false, mode).start(null);
                    release();
                } else if (command == cancelCommand) {
                    AppState.session.reset();
                    AppState.exitApp();
                }
            }
        } catch (Exception e) {
            TextUtils.log("CarrierProvisioning.commandAction(): " + e);
        }
    }

    // throws any exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

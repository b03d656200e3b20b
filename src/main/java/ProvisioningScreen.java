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
                    if (AppConfig.signedIn) {
                        new MainMenuScreen().start(null);
                        AppConfig.session.reset();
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
        if (Util.hasFlag(status, 1024)) registerUser = false;
        else {
            if (AppConfig.settings.get("FIRST_RUN").equals("1")
                    || Util.hasFlag(status, 2))
                registerUser = true;
        }
        if (registerUser) {
            // With useTransform, the session display is shown before registration, and this screen
            // is released afterwards.
            if (useTransform) AppConfig.display.setCurrent(AppConfig.session);
            new RegistrationScreen(false).start(null);
        } else openStartScreen();
        if (useTransform) release();
    }

    public final void handleStatus() {
        try {
            // The alert and info flags are checked in a fixed order. The first matching one wins,
            // and 8 or 16 mean an error.
            if (Util.hasFlag(status, 4)) {
                showAlert("/icons/wrnb.png", AppConfig.strings.text("54"),
                        "", AppConfig.strings.text("14"));
            } else if (Util.hasFlag(status, 32)) {
                showAlert("/icons/wrnb.png", AppConfig.strings.text("55"),
                        AppConfig.strings.text("56"), AppConfig.strings.text("14"));
            } else if (Util.hasFlag(status, 256)) {
                showInfo("/icons/infb.png", AppConfig.strings.label("122"),
                        AppConfig.strings.label("124"), AppConfig.strings.text("14"));
            } else if (Util.hasFlag(status, 512)) {
                showInfo("/icons/infb.png", AppConfig.strings.label("123"),
                        AppConfig.strings.label("16"), AppConfig.strings.text("17"));

            } else if (Util.hasFlag(status, 8)
                    || Util.hasFlag(status, 16)) {
                handleError(null);

            } else {
                // A pending login with flag 1 or 2 is resolved by continueWithStatus without any
                // display switch.
                if (AppConfig.pendingLogin && (Util.hasFlag(status, 1)
                        || Util.hasFlag(status, 2)) ) {
                    continueWithStatus(false);

                } else if (Util.hasFlag(status, 1)) {
                    // not the first run - go straight to the main menu
                    if (!AppConfig.settings.get("FIRST_RUN").equals("1")) {
                        persistLogin();
                        new MainMenuScreen().start(null);
                        AppConfig.session.reset();
                        release();
                    } else { // first run - register
                        new RegistrationScreen(false).start(null);
                    }

                } else if (Util.hasFlag(status, 2)) {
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
            if (Util.hasFlag(status, 8) || Util.hasFlag(status, 16)) {
                handleError(null);
            } else {
                if (Util.hasFlag(status, 1)) {
                    AppConfig.settings.put("FIRST_RUN", false);
                    persistLogin();
                    new MainMenuScreen().start(null);
                    AppConfig.session.reset();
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
        AppConfig.currentScreen = new LoadingScreen();
        new ProgressScreen(0, 10, null, new LoadingScreen()).start(null);
        if (AppConfig.transferManager != null) TransferManager.instance.update(AppConfig.strings.text("67"));
    }

    public final void commandAction(Command command, Displayable d) {
        try {
            if (command == null) return;

            if (alertForm != null && currentId() == alertForm.hashCode()) {
                // On the alert, flag 4 always exits. Flag 32 then branches on confirm or cancel,
                // following the handleStatus order.
                if (Util.hasFlag(status, 4)) {
                    AppConfig.session.reset();
                    AppConfig.exitApp();
                } else if (Util.hasFlag(status, 32)) {
                    if (command == confirmCommand) {
                        if (Util.hasFlag(status, 256)) {
                            showInfo("/icons/infb.png", AppConfig.strings.label("122"),
                                    AppConfig.strings.label("16"), AppConfig.strings.text("14"));
                        } else if (Util.hasFlag(status, 512)) {
                            showInfo("/icons/infb.png", AppConfig.strings.label("123"),
                                    AppConfig.strings.label("16"), AppConfig.strings.text("17"));
                        } else if (AppConfig.pendingLogin && (Util.hasFlag(status, 1) || Util.hasFlag(status, 2)) ) {
                            continueWithStatus(true);
                        } else if (Util.hasFlag(status, 1)) {
                            if (AppConfig.settings.get("FIRST_RUN").equals("1")) {
                                AppConfig.display.setCurrent(AppConfig.session);
                                new RegistrationScreen(false).start(null);
                            } else {
                                persistLogin();
                                new MainMenuScreen().start(null);
                                AppConfig.session.reset();
                            }
                            release();
                        } else if (Util.hasFlag(status, 2)) {
                            AppConfig.display.setCurrent(AppConfig.session);
                            new RegistrationScreen(false).start(null);
                            release();
                        }
                    } else if (command == cancelCommand) {
                        AppConfig.session.reset();
                        release();
                        AppConfig.exitApp();
                    }
                }
            }
            // The base handling runs on every command, including ones already handled for the
            // alert.
            handleCommand(command);
            if (infoForm != null && currentId() == infoForm.hashCode()) {
                if (command == confirmCommand) {
                    AppConfig.display.setCurrent(AppConfig.session);
                    // The mode chooses the next screen: 2 starts registration, 3 starts
                    // re-authentication, and others start setup.
                    if (mode == 2) new RegistrationScreen(true).start(null);
                    else if (mode == 3) new ReauthScreen().start(null);
                    else new SetupScreen(false, mode).start(null);
                    release();
                } else if (command == cancelCommand) {
                    AppConfig.session.reset();
                    AppConfig.exitApp();
                }
            }
        } catch (Exception e) {
            Util.log("CarrierProvisioning.commandAction(): " + e);
        }
    }

    // throws any exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

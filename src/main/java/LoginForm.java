/*
 * Presents a sign-in screen whose number and password fields are prefilled from settings, plus a
 * remember-login checkbox, and routes soft-key commands. Signing in stores the entered values and
 * the checkbox choice in settings, saves them and hands over to a splash screen; exiting clears
 * SAVE_DATA and destroys the midlet. start must run before show, because show falls back to the
 * main menu when no form has been built. An alert replaces the form on the display, and an
 * otherwise unhandled command that arrives while the alert is shown brings the form back.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class LoginForm extends ActionForm {

    private MenuScreen alertForm, form;
    private CommandMenu commandMenu;
    private Command signInCommand, cancelCommand, clearCommand, exitCommand;
    private MenuItem numberItem, passwordItem;
    private ItemGroup saveLoginData;

    /**
     * Clears the commands, the checkbox group, the alert and the form, so a later show falls back
     * to the main menu until start runs again.
     */
    public final void release() {
        signInCommand = exitCommand = cancelCommand = clearCommand = null;
        saveLoginData = null;
        alertForm = null;
        if (form != null)
            form.stopScrolling();

        form = null;
    }

    public final void start(Object parameter) {
        try {
            form = new MenuScreen(this);
            form.setHeader(AppState.logo, AppState.strings.lookup("0"));
            form.setSubTitle(AppState.strings.lookup("87"));

            // numberitem
            numberItem = MenuItem.create(AppState.strings.lookup("88"),
                    AppState.settings.get("NUMBER"), 16, 15);
            form.addItem(numberItem);

            // passwordItem
            passwordItem = MenuItem.create(AppState.strings.lookup("89"),
                    AppState.settings.get("PASSWORD"), 36, 127);
            form.addItem(passwordItem);

            saveLoginData = new ItemGroup(1);
            saveLoginData.addCheckbox(AppState.strings.lookup("90"), 1,
                    MenuScreen.themeGradient);
            form.addGroup(saveLoginData);

            buildButtons();
            show();
        } catch (Exception ex) {
            TextUtils.log("DoLogin.todo(): " + ex);
            // The generic helper lets this checked IOException leave start, which declares no
            // throws clause.
            throw rethrowUnchecked(new IOException("DoLogin.todo(): " + ex.getMessage()));
        }
    }

    /**
     * menuCommand and backCommand are inherited fields given blank labels here; the Clear command
     * is created only when isNokia is set.
     */
    public final CommandMenu buildButtons() {
        commandMenu = new CommandMenu(this, form);
        menuCommand = new Command("", Command.EXIT, 1);
        exitCommand = new Command(AppState.strings.lookupShort("14"), Command.SCREEN, 1);
        signInCommand = new Command(AppState.strings.lookup("91"), Command.SCREEN, 0);
        backCommand = new Command("", Command.SCREEN, 99);
        if (isNokia)
            clearCommand = new Command("Clear", Command.SCREEN, 1);

        // The middle soft key gets the Clear label on Nokia handsets and none elsewhere.
        commandMenu.setSoftKeys(signInCommand.getLabel(), isNokia ? clearCommand.getLabel() : null, exitCommand.getLabel(), false);
        return commandMenu;
    }

    public final void show() {
        if (form != null) {
            AppState.display.setCurrent(form);
            form.onDisplayChanged(this);
        } else {
            TextUtils.log("DoLogin.FormEx not iniatilized");
            new MainMenu().start(null);
        }
    }

    /**
     * A null message falls back to the generic string "28"; the result is always true.
     */
    public final boolean showMessage(String message) {
        showAlert((message != null ? message : AppState.strings.lookup("28")));
        return true;
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Dispatches by identity; the right and left alternate commands re-enter this method as exit
     * and sign-in. Any exception is logged and shown as the generic alert through
     * showMessage(null).
     */
    public final void onCommand(Command command, Displayable displayable) {
        try {
            if (command == null)
                return;

            else if (command == menuCommand) {
                form.selectGroupItem(form.getSelectedIndex());
                form.repaint();
            } else if ((command == fireCommand) && isNokia) {
                form.deleteChar();
            } else if (command == rightAltCommand)
                onCommand(exitCommand, displayable);

            else if (command == leftAltCommand)
                onCommand(signInCommand, displayable);
            else if (command == backCommand) {
                showAlert(AppState.buildVersionText());
            } else if ((command == cancelCommand) || (command == exitCommand)) {
                AppState.settings.set("SAVE_DATA", "0");
                AppState.settings.save();
                release();
                AppState.midlet.destroyApp(false);
                AppState.midlet.notifyDestroyed();
            } else if (command == signInCommand) {
                // Number and password are stored even when the checkbox is cleared; only SAVE_DATA
                // records the remember choice.
                AppState.settings.set("NUMBER", numberItem.getValue().getText());
                AppState.settings.set("PASSWORD", passwordItem.getValue().getText());
                // State 1 at index 0, the group's only checkbox, means remember the login.
                AppState.rememberLogin = (saveLoginData.getState(0) == 1);
                AppState.settings.set("SAVE_DATA", (AppState.rememberLogin ? "1" : "0"));
                AppState.settings.save();
                // The splash starts before release clears this form's references.
                new SplashScreen(false, false).start(null);
                release();
            } else if ((alertForm != null) && (getShownFormId() == alertForm.hashCode())) {
                // Reached only while the alert is the shown screen; dropping it lets show put the
                // login form back.
                alertForm = null;
                show();
            }
        } catch (Exception ex) {
            TextUtils.log("DoLogin.commandAction(): " + ex);
            showMessage(null);
        }
    }

    private void showAlert(String message) {
        try {
            // Built over the current displayable with an info icon and the short "18" label;
            // failures are swallowed, so no alert appears.
            alertForm = new MenuScreen(this, AppState.display.getCurrent(),
                    TextUtils.loadIcon("/icons/infb.png"), message, AppState.strings.lookupShort("18"), "");
            alertForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
            alertForm.setSubTitle(AppState.strings.lookup("87"));
            alertForm.onDisplayChanged(alertForm);
            AppState.display.setCurrent(alertForm);
        } catch (Exception ex) {
        }
    }

    // Throws a checked exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler accepts the throw;
        // the RuntimeException return type only lets callers write throw for flow analysis.
        throw (T) thrown;
    }
}

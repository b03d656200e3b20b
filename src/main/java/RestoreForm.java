/*
 * Shows a checklist of data kinds to restore, all ticked at first, with media kinds offered only
 * at service level 2. On the restore command the ticked boxes are combined into a type bit mask,
 * packed into the static restoreMask and handed to a SyncCommand together with a new main menu.
 * Back starts the main menu and releases this form. A failure inside command handling shows an
 * error alert, and dismissing that alert puts the form back.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class RestoreForm extends ActionForm {

    private MenuScreen alertForm, form;
    private CommandMenu commandMenu;
    private ItemGroup items;
    /**
     * Checkbox positions in items; the three media indices stay -1 unless service level 2 added
     * their boxes.
     */
    private int contactsIndex = -1, calendarIndex = -1, imageIndex = -1, audioIndex = -1, videoIndex = -1;
    private Command restoreCommand, backToMenuCommand;
    /**
     * Static, so the last packed selection stays readable after this form is released.
     */
    public static long restoreMask = 0;

    public final void release() {
        items = null;
        restoreCommand = backToMenuCommand = null;
        commandMenu = null;
        alertForm = null;
        if (form != null)
            form.stopScrolling();

        form = null;
    }

    public final boolean showMessage(String message) {
        return false;
    }

    public final boolean isBusy() {
        return false;
    }

    public final void start(Object parameter) {
        try {
            form = new MenuScreen(this);
            form.setHeader(AppState.logo, AppState.strings.lookup("0"));
            form.setSubTitle(AppState.strings.lookup("4"));
            items = new ItemGroup(1);
            contactsIndex = items.addCheckbox(AppState.strings.lookup("40"), 1, MenuScreen.themeGradient);
            calendarIndex = items.addCheckbox(AppState.strings.lookup("41"), 1, MenuScreen.themeGradient);
            if (AppState.serviceLevel == 2) {
                imageIndex = items.addCheckbox(AppState.strings.lookup("42"), 1, MenuScreen.themeGradient);
                audioIndex = items.addCheckbox(AppState.strings.lookup("43"), 1, MenuScreen.themeGradient);
                videoIndex = items.addCheckbox(AppState.strings.lookup("44"), 1, MenuScreen.themeGradient);
            }

            // Sets checked on every added item, so all kinds start selected.
            for (int i = 0; i < items.items.size(); i++)
                ((MenuItem) items.items.elementAt(i)).checked = true;

            form.addGroup(items);
            buildButtons();
            show();
            // Registered as the current screen, which ReportForm shows again after a report with a
            // nonzero tone.
            AppState.currentScreen = this;
        } catch (Exception ex) {
            // Any build failure leaves start as an IOException thrown without a throws clause.
            throw rethrowUnchecked(new IOException("BackupOp.todo(): " + ex));
        }
    }

    public final CommandMenu buildButtons() {
        // menuCommand is inherited; in onCommand it passes the highlighted row to selectGroupItem.
        menuCommand = new Command(AppState.strings.lookupShort("7"), Command.OK, 0);
        restoreCommand = new Command(AppState.strings.lookupShort("81"), Command.SCREEN, 0);
        backToMenuCommand = new Command(AppState.strings.lookupShort("8"), Command.SCREEN, 1);
        commandMenu = new CommandMenu(this, form);
        commandMenu.setSoftKeys(restoreCommand.getLabel(), null, backToMenuCommand.getLabel(), false);
        return commandMenu;
    }

    public final void show() {
        if (form != null) {
            AppState.display.setCurrent(form);
            form.onDisplayChanged(this);
        } else {
            TextUtils.log("RestoreOp.FormEx not iniatilized");
            new MainMenu().start(null);
        }
    }

    public final void onCommand(Command command, Displayable displayable) {
        try {
            if (command == null) return;
            else if (command == menuCommand) {
                if (form != null) {
                    form.selectGroupItem(form.getSelectedIndex());
                    form.repaint();
                }
            } else if ((command == backToMenuCommand) || (command == rightAltCommand)) {
                // The right alternate key acts as back; the main menu starts before release clears
                // this form.
                new MainMenu().start(null);
                release();
            } else if ((command == restoreCommand) || (command == leftAltCommand)) {
                // Bits per kind: contacts 1, calendar 6, images 64, audio 128, video 256. Example:
                // only contacts and video ticked gives 1 | 256 = 257; nothing ticked leaves 0, and
                // the command does nothing.
                int types = 0x00;
                types |= ((items.getState(contactsIndex) == 1) ? 1 : 0x00);
                types |= ((items.getState(calendarIndex) == 1) ? 6 : 0x00);
                types |= ((items.getState(imageIndex) == 1) ? 64 : 0x00);
                types |= ((items.getState(audioIndex) == 1) ? 128 : 0x00);
                types |= ((items.getState(videoIndex) == 1) ? 256 : 0x00);
                if (types != 0x00) {
                    restoreMask = SyncFlags.packFlags(10, types);
                    new SyncCommand(0, 36, this, new MainMenu()).start(null);
                    TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
                    if (AppState.popup != null) {
                        AppState.popup.updateMessage(AppState.strings.lookup("63"));
                        AppState.popup.updateMessage(AppState.strings.lookup("67"));
                    }
                }
            } else if ((alertForm != null) && (getShownFormId() == alertForm.hashCode())) {
                // Any other command while the error alert is shown puts the form back on display.
                AppState.display.setCurrent(form);
            }
        } catch (Exception ex) {
            showError(this);
        }
    }

    /**
     * Builds an error alert over the current displayable with the generic string "28" and the
     * short "8" label. If building fails, the alert reference is cleared so the alert-dismissal
     * branch no longer matches.
     */
    private void showError(HandsetCanvas parent) {
        try {
            alertForm = new MenuScreen(parent, AppState.display.getCurrent(),
                    TextUtils.loadIcon("/icons/errb.png"), AppState.strings.lookup("28"), "", AppState.strings.lookupShort("8"));
            alertForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
            alertForm.setSubTitle(AppState.strings.lookup("4"));
            alertForm.onDisplayChanged(alertForm);
            AppState.display.setCurrent(alertForm);
        } catch (Exception e) {
            TextUtils.log("RestoreOp.doAlert(): " + e);
            alertForm = null;
        }
    }

    // Throws a checked exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T resolves to an unchecked type at the call, which lets start throw the checked
        // IOException without declaring it.
        throw (T) thrown;
    }
}

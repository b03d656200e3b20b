/*
 * Lets the user pick which kinds of items take part in a backup, shown as checkboxes and stored as
 * a bit mask in the ITEM_TYPES setting. start reads the stored mask and adds one checkbox per kind
 * that the capabilities and service level allow, remembering each row's index. It then builds the
 * soft keys and shows the form. onCommand turns the checked rows back into a mask and sends a
 * profile request only when the mask differs from the one read at start; otherwise it returns to
 * the main menu. release stops scrolling and drops every UI reference.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class BackupScreen extends ActionForm {
    private ItemGroup optionGroup;
    private Command saveCommand, backCommand;
    private MenuScreen form, errorForm;
    private CommandMenu commandPanel;
    /**
     * Row indexes inside optionGroup, or -1 when that row was not added; originalTypes keeps the
     * mask read in start so that saving can skip an unchanged selection.
     */
    private int contactsIndex = -1, calendarIndex = -1, photosIndex = -1, audioIndex = -1, videosIndex = -1, originalTypes;
    
    /**
     * Callers invoke this after the next screen has been started; the form's scrolling is stopped
     * before its reference is dropped.
     */
    public final void release() {
        optionGroup = null;
        saveCommand = null;
        backCommand = null;
        commandPanel = null;
        errorForm = null;
        if (form != null) form.stopScrolling();
        form = null;
    }

    /**
     * Returns false and shows nothing, so the message is reported as not handled.
     */
    public final boolean showMessage(String reason) {
        return false;
    }

    public final boolean isBusy() {
        return false;
    }

    public final void start(Object args) {
        try {
            form = new MenuScreen(this);
            form.setHeader(AppState.logo, AppState.strings.lookup("0"));
            form.setSubTitle(AppState.strings.lookup("45"));
            // Each box starts from one bit of the stored mask; e.g. a stored 65 checks the
            // contacts box (bit 1) and the photos box (bit 64) and leaves the rest unchecked.
            final int itemTypes = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
            originalTypes = itemTypes;
            optionGroup = new ItemGroup(1);
            // Contacts and calendar rows appear only while capability bit 2 is clear; photo, audio
            // and video rows only when serviceLevel is 2 and capability bit 4 is clear.
            if (!TextUtils.hasFlag(AppState.capabilities, 2)) {
                // When contacts are required the box gets state 2 instead of 0 or 1, and the save
                // handler then sets bit 1 whatever the row state is.
                contactsIndex = optionGroup.addCheckbox(AppState.strings.lookup("40"), !AppState.contactsRequired() ? TextUtils.hasFlag(itemTypes, 1) ? 1 : 0 : 2, MenuScreen.themeGradient);
                // The calendar row is skipped only when the USE_CALENDAR app property is false;
                // the property defaults to true.
                if (TextUtils.getAppPropertyBoolOr("USE_CALENDAR", true))
                    calendarIndex = optionGroup.addCheckbox(AppState.strings.lookup("41"), TextUtils.hasFlag(itemTypes, 2) ? 1 : 0, MenuScreen.themeGradient);
            }
            if (AppState.serviceLevel == 2 && !TextUtils.hasFlag(AppState.capabilities, 4)) {
                photosIndex = optionGroup.addCheckbox(AppState.strings.lookup("42"), TextUtils.hasFlag(itemTypes, 64) ? 1 : 0, MenuScreen.themeGradient);
                audioIndex = optionGroup.addCheckbox(AppState.strings.lookup("43"), TextUtils.hasFlag(itemTypes, 128) ? 1 : 0, MenuScreen.themeGradient);
                videosIndex = optionGroup.addCheckbox(AppState.strings.lookup("44"), TextUtils.hasFlag(itemTypes, 256) ? 1 : 0, MenuScreen.themeGradient);
            }
            // Every option row is then made selectable.
            for (int i = 0; i < optionGroup.items.size(); i++)
                ((MenuItem) optionGroup.items.elementAt(i)).selectable = true;
            form.addGroup(optionGroup);
            buildLayout();
            show();
            // The screen registers as current only after it is shown.
            AppState.currentScreen = this;
        } catch (Exception ex) {
            // Any failure leaves start as an IOException even though start declares no checked
            // exception.
            throw rethrow(new IOException("BackupOp.todo(): " + ex));
        }
    }

    /**
     * The save and back labels go on the soft keys, while menuCommand, the OK command, toggles the
     * focused row in onCommand.
     */
    public final CommandMenu buildLayout() {
        menuCommand = new Command(AppState.strings.lookupShort("7"), Command.OK, 0);
        saveCommand = new Command(AppState.strings.lookupShort("36"), Command.SCREEN, 0);
        backCommand = new Command(AppState.strings.lookupShort("8"), Command.SCREEN, 1);
        commandPanel = new CommandMenu(this, form);
        commandPanel.setSoftKeys(saveCommand.getLabel(), null, backCommand.getLabel(), false);
        return commandPanel;
    }

    /**
     * Without a form built by start, a fresh main menu is opened instead.
     */
    public final void show() {
        if (form != null) {
            AppState.display.setCurrent(form);
            form.onDisplayChanged(this);
        } else {
            TextUtils.log("BackupOp.FormEx not iniatilized");
            new MainMenuScreen().start(null);
        }
    }

    public final void onCommand(Command command, Displayable d) {
        try {
            if (command == null) return;
            if (command == menuCommand) {
                // OK toggles the row under the focus and repaints so the new checkbox state shows.
                form.selectGroupItem(form.getSelectedIndex());
                form.repaint();

            } else if (command == backCommand || command == rightAltCommand) {
                // The main menu is started before this screen's references are dropped.
                new MainMenuScreen().start(null);
                release();

            } else if (command == saveCommand || command == leftAltCommand) {
                int checked = 0;
                // The bits built here mirror the stored item types: 1 contacts, 2 calendar, 64
                // photos, 128 audio, 256 videos. Bit 4 is added with calendar only when hybridCalendar
                // is on.
                if (!AppState.contactsRequired()) {
                    if (optionGroup.getState(contactsIndex) == 1)
                        checked |= 1;
                } else
                    checked |= 1; // contacts are always selected in this layout
                if (optionGroup.getState(calendarIndex) == 1)
                    checked |= 2 | (HandsetCanvas.hybridCalendar ? 4 : 0);
                if (optionGroup.getState(photosIndex) == 1) checked |= 64;
                if (optionGroup.getState(audioIndex) == 1) checked |= 128;
                if (optionGroup.getState(videosIndex) == 1) checked |= 256;
                // Example: stored 3 (contacts and calendar) with only contacts checked gives 1,
                // which differs, so a request with FLAG_ITEM_TYPES and 1 is sent; an equal mask
                // just goes back to the main menu.
                if (originalTypes!=checked) new ProfileOperationForm(ProfileOperationForm.FLAG_ITEM_TYPES, checked).doRequest();
                else {
                    new MainMenuScreen().start(null);
                    release();
                }
            } else if (errorForm != null && getShownFormId() == errorForm.hashCode()) AppState.display.setCurrent(form);
        } catch (Exception ex) {
            // An exception from any command puts up the error dialog instead of propagating.
            showSaveError(this);
        }
    }

    /**
     * The dialog is built over the current displayable; if building fails, errorForm stays null
     * and the error branch of onCommand is not taken.
     */
    private void showSaveError(HandsetCanvas screen) {
        try {
        errorForm = new MenuScreen(screen, AppState.display.getCurrent(), TextUtils.loadIcon("/icons/errb.png"), AppState.strings.lookup("37"),
                "", AppState.strings.lookupShort("8"));
        errorForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
        errorForm.setSubTitle(AppState.strings.lookup("45"));
        errorForm.onDisplayChanged(errorForm);
        AppState.display.setCurrent(errorForm);
        } catch (Exception e) {
            errorForm = null;
        }
    }

    // throws any exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}

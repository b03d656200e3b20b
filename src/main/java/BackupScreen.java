import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class BackupScreen extends DownloadListener {
    private SettingsGroup optionGroup;
    private Command saveCommand, backCommand;
    private PaintContext form, errorForm;
    private CommandPanel commandPanel;
    /**
     * An index stays -1 when its option is not added. isSelected is then called with -1 for
     * missing options.
     */
    private int contactsIndex = -1, calendarIndex = -1, photosIndex = -1, videosIndex = -1, audioIndex = -1, originalTypes;
    
    public final void release() {
        optionGroup = null;
        saveCommand = null;
        backCommand = null;
        commandPanel = null;
        errorForm = null;
        if (form != null) form.dispose();
        form = null;
    }

    public final boolean handleError(String reason) {
        return false;
    }

    public final boolean isDismissible() {
        return false;
    }

    public final void start(Object args) {
        try {
            form = new PaintContext(this);
            form.setHeader(AppState.headerIcon, AppState.strings.lookup("0"));
            form.setTitle(AppState.strings.lookup("45"));
            final int itemTypes = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
            originalTypes = itemTypes;
            optionGroup = new SettingsGroup(1);
            if (!TextUtils.hasFlag(AppState.features, 2)) {
                // In layout 2 the contacts option gets state 2 instead of a checked state, and
                // saving always counts contacts as chosen.
                contactsIndex = optionGroup.addOption(AppState.strings.lookup("40"), AppState.layout != 2 ? TextUtils.hasFlag(itemTypes, 1) ? 1 : 0 : 2, PaintContext.listFont);
                if (TextUtils.getAppPropertyBoolOr("USE_CALENDAR", true))
                    calendarIndex = optionGroup.addOption(AppState.strings.lookup("41"), TextUtils.hasFlag(itemTypes, 2) ? 1 : 0, PaintContext.listFont);
            }
            if (AppState.mode == 2 && !TextUtils.hasFlag(AppState.features, 4)) {
                photosIndex = optionGroup.addOption(AppState.strings.lookup("42"), TextUtils.hasFlag(itemTypes, 64) ? 1 : 0, PaintContext.listFont);
                videosIndex = optionGroup.addOption(AppState.strings.lookup("43"), TextUtils.hasFlag(itemTypes, 128) ? 1 : 0, PaintContext.listFont);
                audioIndex = optionGroup.addOption(AppState.strings.lookup("44"), TextUtils.hasFlag(itemTypes, 256) ? 1 : 0, PaintContext.listFont);
            }
            // Every option is then set as checked, whatever state came from the stored item types.
            for (int i = 0; i < optionGroup.items.size(); i++)
                ((ListItem) optionGroup.items.elementAt(i)).checked = true;
            form.addGroup(optionGroup);
            buildLayout();
            show();
            AppState.currentScreen = this;
        } catch (Exception ex) {
            // A failure is rethrown as an unchecked IOException with the cause's text.
            throw rethrow(new IOException("BackupOp.todo(): " + ex));
        }
    }

    public final CommandPanel buildLayout() {
        okCommand = new Command(AppState.strings.lookupShort("7"), Command.OK, 0);
        saveCommand = new Command(AppState.strings.lookupShort("36"), Command.SCREEN, 0);
        backCommand = new Command(AppState.strings.lookupShort("8"), Command.SCREEN, 1);
        commandPanel = new CommandPanel(this, form);
        commandPanel.setLabels(saveCommand.getLabel(), null, backCommand.getLabel(), false);
        return commandPanel;
    }

    public final void show() {
        if (form != null) {
            AppState.display.setCurrent(form);
            form.setListener(this);
        } else {
            TextUtils.log("BackupOp.FormEx not iniatilized");
            new MainMenuScreen().start(null);
        }
    }

    public final void commandAction(Command command, Displayable d) {
        try {
            if (command == null) return;
            if (command == okCommand) {
                form.select(form.getSelected());
                form.repaint();

            } else if (command == backCommand || command == closeCommand) {
                new MainMenuScreen().start(null);
                release();

            } else if (command == saveCommand || command == selectCommand) {
                int checked = 0;
                // The bits built here mirror the stored item types: 1 contacts, 2 calendar, 64
                // photos, 128 videos, 256 audio. Bit 4 is added with calendar only when encryption
                // is on.
                if (AppState.layout != 2) {
                    if (optionGroup.isSelected(contactsIndex) == 1)
                        checked |= 1;
                } else
                    checked |= 1; // contacts are always selected in this layout
                if (optionGroup.isSelected(calendarIndex) == 1)
                    checked |= 2 | (Config.options.encrypt ? 4 : 0);
                if (optionGroup.isSelected(photosIndex) == 1) checked |= 64;
                if (optionGroup.isSelected(videosIndex) == 1) checked |= 128;
                if (optionGroup.isSelected(audioIndex) == 1) checked |= 256;
                // A save runs only when the mask changed. For example, 1 becoming 3 saves, while
                // an unchanged 1 returns to the menu.
                if (originalTypes!=checked) new SaveScreen(Storage.store, checked, 0L).start(null);
                else {
                    new MainMenuScreen().start(null);
                    release();
                }
            } else if (errorForm != null && currentId() == errorForm.hashCode()) AppState.display.setCurrent(form);
        } catch (Exception ex) {
            setErrorInfo(this);
        }
    }

    private void setErrorInfo(Config screen) {
        errorForm = PaintContext.createAlert(screen, AppState.strings.lookup("45"), AppState.strings.lookup("37"),
                "/icons/errb.png", "", AppState.strings.lookupShort("8"));
    }

    // throws any exception from a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Builds and drives the home menu: up to four numbered rows plus an options list with about, help,
 * terms, language and exit. start saves the remember-login choice, clears the first-run flag and
 * file counters, builds the rows and shows them, then registers itself as the current screen.
 * onCommand either opens the options list, dispatches the focused row by its number, or answers
 * alert and exit-confirmation dialogs made by createAlert. Row 1 starts a sync, 2 a media form, 3
 * a restore and 4 the item-type screen. Screens it opens are started before release drops this
 * one's references.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends ActionForm {
    private CommandMenu menuList;
    /**
     * alertForm and infoForm hold the dialog on screen, so onCommand can tell from the shown
     * form's id which dialog a command came from.
     */
    private MenuScreen mainForm = null, alertForm = null, infoForm = null;
    private Command exitCommand, aboutCommand, helpCommand, termsCommand, languageCommand;

    public final void release() {
        menuCommand = null;
        exitCommand = null;
        aboutCommand = null;
        helpCommand = null;
        termsCommand = null;
        languageCommand = null;
        menuList = null;
        alertForm = null;
        infoForm = null;
        if (mainForm != null) mainForm.stopScrolling();
        mainForm = null;
    }

    private void buildMenu() {
        // The second row is left out when capability bit 4 is set; count is then 3 and idx fills
        // slots 0 to 2.
        int count = 4, idx = 0;
        if (TextUtils.hasFlag(AppState.capabilities, 4))
            count--;
        String[] labels = new String[count];
        Image[] icons = new Image[count];

        // Each label starts with its fixed number and '=', which dispatchMenuItem reads back, so a
        // row keeps its action even when the rows before it shift; e.g. with bit 4 set, slot 1
        // holds "3=".
        labels[idx] = "1=" + TextUtils.getKeyPart(AppState.strings.lookup("2"));
        icons[idx++] = TextUtils.loadIcon("/icons/mSyncBackup.png");

        if (!TextUtils.hasFlag(AppState.capabilities, 4)) {
            labels[idx] = "2=" + TextUtils.getKeyPart(AppState.strings.lookup("3"));
            icons[idx++] = TextUtils.loadIcon("/icons/mAttachFiles.png");
        }

        labels[idx] = "3=" + TextUtils.getKeyPart(AppState.strings.lookup("4"));
        icons[idx++] = TextUtils.loadIcon("/icons/mExplore.png");

        labels[idx] = "4=" + TextUtils.getKeyPart(AppState.strings.lookup("5"));
        icons[idx++] = TextUtils.loadIcon("/icons/mSettings.png");

        mainForm = new MenuScreen(this);
        mainForm.addRows(icons, labels);
        mainForm.showValuesOnly();
        mainForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
        // The subtitle shows the stored LAST_BACKUP value after a label.
        mainForm.setSubTitle(AppState.strings.lookup("1") + ": " + AppState.settings.get("LAST_BACKUP"));
        buildLayout();
    }

    public final CommandMenu buildLayout() {
        // backCommand is never added to the panel; MenuScreen sends it for the keys #*0, which
        // show the dedication.
        backCommand = new Command("", Command.SCREEN, 98);
        // menuCommand, the OK command, dispatches the focused row; the other commands only go into
        // the options list.
        menuCommand = new Command(AppState.strings.lookup("7"), Command.OK, 1);
        aboutCommand = new Command(AppState.strings.lookup("9"), Command.SCREEN, 1);
        helpCommand = new Command(AppState.strings.lookup("10"), Command.SCREEN, 2);
        termsCommand = new Command(AppState.strings.lookup("11"), Command.SCREEN, 3);
        languageCommand = new Command(AppState.strings.lookup("12"), Command.SCREEN, 4);
        exitCommand = new Command(AppState.strings.lookup("14"), Command.SCREEN, 6);
        menuList = new CommandMenu(this, mainForm);
        menuList.addCommand(aboutCommand);
        menuList.addCommand(helpCommand);
        menuList.addCommand(termsCommand);
        menuList.addCommand(languageCommand);
        menuList.addCommand(exitCommand);
        // Both soft-key labels are empty.
        menuList.setSoftKeys("", null, "", false);
        return menuList;
    }

    public final void start(Object args) {
        try {
            // The "Save login data" choice is stored under SAVE_DATA, then FIRST_RUN is cleared
            // before the menu is built.
            AppState.settings.setBoolean("SAVE_DATA", AppState.rememberLogin);
            AppState.settings.setBoolean("FIRST_RUN", false);
            FilesListForm.resetCounters();
            // A form left from an earlier start stops scrolling before buildMenu replaces it.
            if (mainForm != null) mainForm.stopScrolling();
            buildMenu();
            show();
            AppState.currentScreen = this;
        } catch (Exception ex) {
            // Failures are only logged, and whatever was on screen stays there.
            TextUtils.log("MainMenu.todo(): " + ex);
        }
    }

    public final void show() {
        if (mainForm != null) {
            AppState.display.setCurrent(mainForm);
            mainForm.onDisplayChanged(this);
            // Showing the menu clears pendingLogin, which ProvisioningScreen checks when it picks
            // the next step.
            AppState.pendingLogin = false;
        } else {
            TextUtils.log("MainMenu.FormEx not iniatilized");
            // Without a built form, a new instance starts over.
            new MainMenuScreen().start(null);
        }
    }

    public final boolean showMessage(String errText) {
        showAlert("/icons/errb.png", errText != null ? errText : AppState.strings.lookup("28"));
        return true;
    }

    public final boolean isBusy() {
        return false;
    }

    public final void showAlert(String icon, String msg) {
        // The message goes through strings.lookup before display; the dialog gets a left label and
        // an empty right one.
        alertForm = createAlert(AppState.strings.lookup(msg),
                icon, AppState.strings.lookupShort("18"), "");
    }

    private void buildInfoForm() {
        // Exit confirmation: in onCommand its left command exits the app and its right command
        // returns to the menu.
        infoForm = createAlert(
                AppState.strings.lookup("15"), "/icons/infb.png", AppState.strings.lookup("16"), AppState.strings.lookup("17"));
    }

    /** Shows a message dialog over the menu with the last backup date as subtitle; null if it cannot be built. */
    private MenuScreen createAlert(String msg, String icon, String left, String right) {
        try {
            // The dialog is built over the current displayable with the icon, text and both
            // labels; any failure returns null, so the caller's dialog field stays null.
            MenuScreen alert = new MenuScreen(this, AppState.display.getCurrent(), TextUtils.loadIcon(icon), msg, left, right);
            alert.setHeader(AppState.logo, AppState.strings.lookup("0"));
            alert.setSubTitle(AppState.strings.lookup("1") + ": " + AppState.settings.get("LAST_BACKUP"));
            alert.onDisplayChanged(this);
            AppState.display.setCurrent(alert);
            return alert;
        } catch (Exception e) {
            return null;
        }
    }

    public final void onCommand(Command command, Displayable d) {
        try {
            if (command == leftAltCommand) {
                // The left soft key opens the options list.
                menuList.showMenu();
            } else if (command == exitCommand) {
                buildInfoForm();
            } else if (command == menuCommand) {
                dispatchMenuItem();
            } else if (command == backCommand) {
                showAlert("/icons/infb.png", "This client is dedicated to my dear and very patient wife.");
            } else if (command == aboutCommand) {
                showAlert("/icons/infb.png", AppState.buildVersionText());
            } else if (command == helpCommand) {
                new HelpScreen("").start(null);
            } else if (command == termsCommand) {
                new GetPageCmd(1, 0).start(null);
            } else if (command == languageCommand) {
                new LanguageForm().start(null);
                release();
            } else if (alertForm != null && getShownFormId() == alertForm.hashCode()) {
                new MainMenuScreen().start(null);
                release();
            } else if (infoForm != null && getShownFormId() == infoForm.hashCode()) {
                // On the exit confirmation, right hides the dialog and reshows the menu and left
                // exits; the inherited soft-key commands are cleared afterwards in either case.
                if (command == rightCommand) {
                    infoForm = null;
                    show();
                } else if (command == leftCommand) {
                    AppState.exitApp();
                }
                rightCommand = null;
                leftCommand = null;
            }
        } catch (Exception e) {
            TextUtils.log("MainMenu.CommandAction(): " + e);
        }
    }

    private void dispatchMenuItem() {
        // The focused row's column-1 text is cut to its key part and parsed, so "3=..." gives 3
        // whatever its position; numbers without a case do nothing.
        final int selected = TextUtils.parseIntSafe(TextUtils.getKeyPart(mainForm.getSelectedCellText(1)));
        switch (selected) {
            case 1: {
                int itemTypes = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
                // With no item types stored, a hint is shown instead of starting a sync.
                if (itemTypes == 0) showAlert("/icons/infb.png", AppState.strings.lookup("115"));
                else {
                    // The sync gets 0 and 12, this screen and a new main menu; if a popup exists
                    // it then gets two messages, the first chosen by whether the item types carry
                    // high flags.
                    new SyncCommand(0, 12, this, new MainMenuScreen()).start(null);
                    if (AppState.popup != null) {
                        AppState.popup.updateMessage(AppState.strings.lookup(SyncFlags.hasHighFlags(itemTypes) ? "62" : "61"));
                        AppState.popup.updateMessage(AppState.strings.lookup("67"));
                    }
                }
                break;
            }
            case 2:
                // Service level 2 opens the media selection form and any other level the join
                // form; both paths release this menu.
                if (AppState.serviceLevel == 2) {
                    new MediaSelectForm(0).start(null);
                } else {
                    new MediaJoinForm().start(null);
                }
                release();
                break;
            case 3:
                // The restore setting defaults to true. When it is off, a restore runs directly
                // with the default restore mask.
                if (TextUtils.getAppPropertyBoolOr("USE_RESTORE_OP", true)) {
                    new RestoreForm().start(null);
                    release();
                } else {
                    // With the restore form turned off, the restore mask is set to the packed
                    // default and a sync with 36 as its second argument starts.
                    RestoreForm.restoreMask = SyncFlags.defaultPacked();
                    new SyncCommand(0, 36, this, new MainMenuScreen()).start(null);
                    if (AppState.popup != null) {
                        AppState.popup.updateMessage(AppState.strings.lookup("63"));
                        AppState.popup.updateMessage(AppState.strings.lookup("67"));
                    }
                }
                break;
            case 4:
                // The item-type screen is started before this menu is released.
                new BackupScreen().start(null);
                release();
                break;
        }
    }
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends DownloadListener {
    private CommandPanel menuList;
    private PaintContext mainForm = null, alertForm = null, infoForm = null;
    private Command exitCommand, aboutCommand, helpCommand, browseCommand, logoutCommand;

    public final void release() {
        okCommand = null;
        exitCommand = null;
        aboutCommand = null;
        helpCommand = null;
        browseCommand = null;
        logoutCommand = null;
        menuList = null;
        alertForm = null;
        infoForm = null;
        if (mainForm != null) mainForm.dispose();
        mainForm = null;
    }

    /**
     * The feature flag 4 drops the second entry, so the arrays hold 3 items instead of 4. idx
     * always ends equal to count.
     */
    private void buildMenu() {
        int count = 4, idx = 0;
        if (TextUtils.hasFlag(AppState.features, 4))
            count--;
        String[] labels = new String[count];
        Image[] icons = new Image[count];

        // Each label starts with a fixed id and '='. dispatchMenuItem reads that id back, so ids
        // stay stable when an entry is hidden.
        labels[idx] = "1=" + TextUtils.getKeyPart(AppState.strings.lookup("2"));
        icons[idx++] = TextUtils.loadIcon("/icons/mSyncBackup.png");

        if (!TextUtils.hasFlag(AppState.features, 4)) {
            labels[idx] = "2=" + TextUtils.getKeyPart(AppState.strings.lookup("3"));
            icons[idx++] = TextUtils.loadIcon("/icons/mAttachFiles.png");
        }

        labels[idx] = "3=" + TextUtils.getKeyPart(AppState.strings.lookup("4"));
        icons[idx++] = TextUtils.loadIcon("/icons/mExplore.png");

        labels[idx] = "4=" + TextUtils.getKeyPart(AppState.strings.lookup("5"));
        icons[idx++] = TextUtils.loadIcon("/icons/mSettings.png");

        mainForm = new PaintContext(this);
        mainForm.setItems(icons, labels);
        mainForm.finish();
        mainForm.setHeader(AppState.headerIcon, AppState.strings.lookup("0"));
        mainForm.setTitle(AppState.strings.lookup("1") + ": " + AppState.settings.get("LAST_BACKUP"));
        buildLayout();
    }

    public final CommandPanel buildLayout() {
        // hiddenCommand is never added to the panel, so it is reached only if the base class
        // routes it.
        hiddenCommand = new Command("", Command.SCREEN, 98);
        okCommand = new Command(AppState.strings.lookup("7"), Command.OK, 1);
        aboutCommand = new Command(AppState.strings.lookup("9"), Command.SCREEN, 1);
        helpCommand = new Command(AppState.strings.lookup("10"), Command.SCREEN, 2);
        browseCommand = new Command(AppState.strings.lookup("11"), Command.SCREEN, 3);
        logoutCommand = new Command(AppState.strings.lookup("12"), Command.SCREEN, 4);
        exitCommand = new Command(AppState.strings.lookup("14"), Command.SCREEN, 6);
        menuList = new CommandPanel(this, mainForm);
        menuList.addCommand(aboutCommand);
        menuList.addCommand(helpCommand);
        menuList.addCommand(browseCommand);
        menuList.addCommand(logoutCommand);
        menuList.addCommand(exitCommand);
        menuList.setLabels("", null, "", false);
        return menuList;
    }

    public final void start(Object args) {
        try {
            // The last saved time is copied into settings before the menu title reads the backup
            // time from them.
            if (AppState.hasSavedData()) AppState.settings.put("SAVA_DATA", AppState.savedTime);
            AppState.settings.put("FIRST_RUN", false);
            Cleaner.clear();
            // The old form is disposed before a rebuild so that repeated starts do not leave stale
            // forms.
            if (mainForm != null) mainForm.dispose();
            buildMenu();
            show();
            AppState.currentScreen = this;
        } catch (Exception ex) {
            TextUtils.log("MainMenu.todo(): " + ex);
        }
    }

    public final void show() {
        if (mainForm != null) {
            AppState.display.setCurrent(mainForm);
            mainForm.setListener(this);
            AppState.pendingLogin = false;
            AppState.idleTimer.restart();
        } else {
            TextUtils.log("MainMenu.FormEx not iniatilized");
            // When no form is built, a new menu screen is started in its place instead of showing
            // nothing.
            new MainMenuScreen().start(null);
        }
    }

    public final boolean handleError(String errText) {
        setInfoAlert("/icons/errb.png", errText != null ? errText : AppState.strings.lookup("28"));
        return true;
    }

    public final boolean isDismissible() {
        return false;
    }

    public final void setInfoAlert(String icon, String msg) {
        alertForm = PaintContext.createAlert(this, AppState.strings.lookup("1") + ": " + AppState.settings.get("LAST_BACKUP"), AppState.strings.lookup(msg),
                icon, AppState.strings.lookupShort("18"), "");
    }

    private void buildInfoForm() {
        infoForm = PaintContext.createAlert(this, AppState.strings.lookup("1") + ": " + AppState.settings.get("LAST_BACKUP"),
                AppState.strings.lookup("15"), "/icons/infb.png", AppState.strings.lookup("16"), AppState.strings.lookup("17"));
    }

    public final void commandAction(Command command, Displayable d) {
        try {
            // These commands leave the menu or open a dialog, so the idle timer is stopped first.
            // show() restarts it.
            if (command == exitCommand || command == okCommand || command == helpCommand || command == browseCommand || command == confirmCommand) {
                AppState.idleTimer.stop();
            }
            if (command == selectCommand) {
                menuList.show();
            } else if (command == exitCommand) {
                buildInfoForm();
            } else if (command == okCommand) {
                dispatchMenuItem();
            } else if (command == hiddenCommand) {
                setInfoAlert("/icons/infb.png", "This client is dedicated to my dear and very patient wife.");
            } else if (command == aboutCommand) {
                setInfoAlert("/icons/infb.png", AppState.infoText());
            } else if (command == helpCommand) {
                new HelpScreen("").start(null);
            } else if (command == browseCommand) {
                new PageScreen(1, 0).start(null);
            } else if (command == logoutCommand) {
                new LogoutScreen().start(null);
                release();
            } else if (alertForm != null && currentId() == alertForm.hashCode()) {
                new MainMenuScreen().start(null);
                release();
            } else if (infoForm != null && currentId() == infoForm.hashCode()) {
                // The cancel and confirm commands are cleared after use, so a later key press
                // cannot match them again.
                if (command == cancelCommand) {
                    infoForm = null;
                    show();
                } else if (command == confirmCommand) {
                    AppState.exitApp();
                }
                cancelCommand = null;
                confirmCommand = null;
            }
        } catch (Exception e) {
            TextUtils.log("MainMenu.CommandAction(): " + e);
        }
    }

    private void dispatchMenuItem() {
        // The number before '=' in the selected label picks the case. A value outside 1 to 4 does
        // nothing.
        final int selected = TextUtils.parseIntSafe(TextUtils.getKeyPart(mainForm.getItemLabel(1)));
        switch (selected) {
            case 1: {
                int itemTypes = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
                // When no item types are chosen, a notice is shown and no sync is started.
                if (itemTypes == 0) setInfoAlert("/icons/infb.png", AppState.strings.lookup("115"));
                else {
                    new ProgressScreen(0, 12, this, new MainMenuScreen()).start(null);
                    if (AppState.transferManager != null) {
                        AppState.transferManager.update(AppState.strings.lookup(Time.isRecent(itemTypes) ? "62" : "61"));
                        TransferManager.instance.update(AppState.strings.lookup("67"));
                    }
                }
                break;
            }
            case 2:
                if (AppState.mode == 2) {
                    new ExploreScreen(0).start(null);
                } else {
                    new AttachScreen().start(null);
                }
                release();
                break;
            case 3:
                // The restore setting defaults to true. When it is off, a restore runs directly
                // with the current time.
                if (TextUtils.getAppPropertyBoolOr("USE_RESTORE_OP", true)) {
                    new RestoreScreen().start(null);
                    release();
                } else {
                    RestoreScreen.restoreTime = Time.now();
                    new ProgressScreen(0, 36, this, new MainMenuScreen()).start(null);
                    if (AppState.transferManager != null) {
                        AppState.transferManager.update(AppState.strings.lookup("63"));
                        TransferManager.instance.update(AppState.strings.lookup("67"));
                    }
                }
                break;
            case 4:
                new BackupScreen().start(null);
                release();
                break;
        }
    }
}

/*
 * Lists media files for selection. start walks each given directory, asks FileFinder for files
 * matching the media type's extensions, and adds one item per file. Each item starts at level 2
 * when mode 0 finds the file stored unchanged in the first FolderList database, at 1 when it is
 * already in AppState.selectedFiles, and at 0 otherwise. Select, deselect and their all-item forms
 * keep AppState.selectedFiles and the MediaSelectForm counters in step with the item states. Close
 * returns to MediaSelectForm, and sync hands a fresh copy of this screen to SyncCommand.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class FilesScreen extends ActionForm {

    private MenuScreen screen;

    private MenuScreen errorScreen;

    private ItemGroup list;

    private CommandMenu menu;

    private Command syncCommand, closeCommand, selectCommand,
            deselectCommand, selectAllCommand, deselectAllCommand;

    private Vector paths;

    private String title;

    private final String footer;

    private Image icon;

    /**
     * 0 picture, 1 audio, 2 video; it picks the icon, the extension list and the counter that
     * adjustCounter changes.
     */
    private int mediaType = -1;

    /**
     * Passed on to MediaSelectForm and SyncCommand; mode 0 also turns on the stored-file check in
     * start.
     */
    private final int mode;

    public FilesScreen(Vector mediaPaths, Image icon, String screenTitle,
            int mode, String footer, int mediaType) {
        this.paths = mediaPaths;
        this.title = screenTitle;
        this.mode = mode;
        this.footer = footer;
        this.mediaType = mediaType;
        // Any value other than 1 or 2, including 0 and the default -1, gets the picture icon.
        switch (this.mediaType) {
            case 1:
                this.icon = TextUtils.loadIcon("/icons/Audio.png");
                break;

            case 2:
                this.icon = TextUtils.loadIcon("/icons/Video.png");
                break;
            default:
                this.icon = TextUtils.loadIcon("/icons/Picture.png");
                break;
        }
    }

    /**
     * Disposes the form and drops references. After this, start() throws on the null paths and
     * shows the error screen instead.
     */
    public final void release() {
        if (screen != null) {
            screen.stopScrolling();
        }
        menu = null;
        closeCommand = null;
        syncCommand = null;
        selectCommand = null;
        deselectCommand = null;
        menuCommand = null;
        paths = null;
        title = null;
        icon = null;
        errorScreen = null;
        list = null;
        screen = null;
    }

    public final void start(Object param) {
        try {
            Vector files = null;
            String extensions = "*";
            
            // Only the first database is consulted, and it is null when fileDbs is null.
            ListInfo fileStore = FolderList.fileDbs != null ? 
                    FolderList.fileDbs[0] : null;
            
            // Created before the paths check; when paths is null the exception leads to
            // buildErrorScreen.
            screen = new MenuScreen(this);
            if (paths == null) {
                throw new IOException("Paths vector not initialized");
            }

            list = new ItemGroup(1);
            for (int u, count, i = 0, l = paths.size(); i < l; ++i) {

                String path = (String) paths.elementAt(i);

                // For a type other than 0, 1 or 2 the pattern stays "*".
                switch (mediaType) {
                    case 0:
                        extensions = MediaDirectories.getImageExtensions();
                        break;

                    case 1:
                        extensions = MediaDirectories.getAudioExtensions();
                        break;

                    case 2:
                        extensions = MediaDirectories.getVideoExtensions();
                        break;
                }

                files = FileFinder.findFiles(path, extensions, true,
                        true, true);


                // iterate over the list received
                for (count = files.size(), u = 0; u < count; u++) {

                    final String key = (String) files.elementAt(u);

                    int level = 0;
                    
                    int background = MenuScreen.themeBackground;

                    boolean found = false;

                    // In mode 0, a file is shown as level 2 only when a stored entry has the same
                    // path, state 1 and a fingerprint equal to the file's current one. A file
                    // changed since it was stored falls through to the level 1 check.
                    if (mode == 0 && fileStore != null) {

                        for (int j = 0; j < fileStore.items.size(); j++) {

                            ItemId entry = (ItemId) fileStore.items

                            .elementAt(j);

                            final String fingerprint = entry.hash;

                            if (key.equals(entry.title) && entry.state == 1
                                    && fingerprint.equals(FileFinder.getFingerprint(key))) {

                                level = 2;

                                found = true;

                                break;
                            }
                        }
                    }

                    if (!found) {

                        // Reached only when the level 2 check failed, so a stored, unchanged file
                        // stays at level 2 even if it is also selected.
                        for (int j = 0; j < AppState.selectedFiles.size(); j++) {

                            if (key.equals(AppState.selectedFiles

                            .elementAt(j))) {

                                level = 1;

                                break;
                            }
                        }
                    }

                    // The item text starts with the full path before '='. Later code passes this
                    // text to TextUtils.getKeyPart to recover the path it stores in selectedFiles and sizes
                    // in the footer.
                    final String label = key + '=' + FileFinder.getFileName(key);

                    list.addItem(icon, label, level, MenuScreen.themeGradient, background);
                }
            }

            // buildMenu must follow addGroup because updateMenuCommands asks
            // screen.updateItemCount() whether to offer any command; updateFooter needs list, and
            // show runs last.
            screen.addGroup(list);
            screen.setHeader(AppState.logo, AppState.strings.lookup("0"));
            screen.setSubTitle(title);
            screen.requestScroll();

            screen.showValuesOnly();
            buildMenu();
            updateFooter();
            show();

        } catch (Exception e) {
            TextUtils.log("FilesList.todo(): " + e);
            // A SecurityException gets the error icon and string 25; any other exception, such as
            // the null-paths case, gets the info icon and string 27.
            buildErrorScreen(e instanceof SecurityException ? "/icons/errb.png"
                    : "/icons/infb.png", AppState.strings

                    .lookup(

                    e instanceof SecurityException ? "25" : "27"));
        }
    }

    /**
     * Build the menu
     */
    public final CommandMenu buildMenu() {

        // menuCommand is replaced again in updateMenuCommands whenever items exist, so onCommand
        // compares against the latest instance.
        menu = new CommandMenu(this, screen);

        menuCommand = new Command(AppState.strings.lookup("7"), Command.SCREEN, 0);

        syncCommand = new Command(AppState.strings

        .lookup("23"), Command.SCREEN, 2);

        selectCommand = new Command(AppState.strings

        .lookup("29"), Command.SCREEN, 3);

        deselectCommand = new Command(AppState.strings

        .lookup("30"), Command.SCREEN, 4);

        selectAllCommand = new Command(AppState.strings

        .lookup("31"), Command.SCREEN, 3);

        deselectAllCommand = new Command(AppState.strings

        .lookup("32"), Command.SCREEN, 4);

        closeCommand = new Command(AppState.strings.lookup("8"),

                Command.BACK, 10);

        updateMenuCommands();
        return menu;
    }

    private void updateMenuCommands() {

        // Commands are detached and added again on every call, so sync shows up or disappears as
        // the selection changes.
        menu.detachCommands();

        // With no items, menuCommand becomes null and only the close key is left.
        if (screen.updateItemCount() <= 0) {

            menuCommand = null;

        } else {

            menuCommand = new Command(AppState.strings

            .lookup("7"), Command.SCREEN, 0);
            // Sync is offered only once at least one file is selected.
            if (AppState.selectedFiles.size() > 0) {

                menu.addCommand(syncCommand);
            }

            menu.addCommand(selectCommand);

            menu.addCommand(deselectCommand);

            menu.addCommand(selectAllCommand);

            menu.addCommand(deselectAllCommand);
        }

        // The left soft key label stays empty and the right one shows close; onCommand routes the
        // right soft key to closeCommand.
        menu.setSoftKeys("", null, closeCommand.getLabel(),

        false);
    }

    private void updateFooter() {

        if (screen != null) {

            try {
                // Screen indexes count across groups, so subtracting startIndex gives the position
                // in list; for example, selection 5 with startIndex 2 reads item 3.
                int index = screen.getSelectedIndex() - list.startIndex;

                if (list.items.size() < 1) {
                    index = -1;
                }

                if (index < 0) {
                    screen.setFooter(null, "");
                } else {
                    // getKeyPart recovers the path before '=' from the "path=name" text, and that
                    // file's size is formatted for the footer.
                    String selected = TextUtils.getKeyPart(list.getText(index));

                    screen.setFooter(null, AppState.strings.lookup("33")

                            + ": "
                            + TextUtils.formatSize(

                            FileFinder.getFileSize(selected), true));

                }
            } catch (Exception e) {

                // Any failure leaves a blank footer instead of propagating.
                TextUtils.log("FilesList.setFooter: " + e);

                screen.setFooter(null, "");
            }
            // Repaints whether or not the footer changed.
            screen.repaint();
        }
    }

    public final void show() {
        if (screen != null) {
            AppState.display.setCurrent(screen);
            screen.onDisplayChanged(this);

            // With nothing selected, every item not in state 0 or 2 is cleared, so the marks match
            // the empty selection.
            if (AppState.selectedFiles == null
                    || AppState.selectedFiles.size() <= 0) {
                setSelected(false);
            }

        } else {

            TextUtils.log("FileList.FormEx not iniatilized");

            new ErrorScreen().start(null);
        }
    }

    public final boolean showMessage(String msg) {
        buildErrorScreen("icons/errb.png", msg != null ? msg : AppState.strings

                .lookup("28"));
        return true;
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Handler for key release events
     *
     * @param keyCode
     *            The keycode
     */
    public final void keyReleased(int keyCode) {
        updateFooter();
    }

    public final void pointerReleased(int x, int y) {
        // Pointer events count only while this screen is visible, and they reuse the key path to
        // refresh the footer.
        if (!screen.isShown()) {
            return;
        }
        keyReleased(0);
    }

    public final void pointerDragged(int x, int y) {
        if (!screen.isShown()) {
            return;
        }
        keyReleased(0);
    }

    /**
     * Set or clear the selected flag of all items
     */
    private void setSelected(boolean select) {

        // An item changes only when it is not disabled and not already in the target state.
        // Example: states 0, 1, 2 with select true toggle only item 0, add its path and raise the
        // counter by one.
        for (int state, i = 0; i < list.items.size(); i++) {

            state = list.getState(i);

            // state 2 is disabled, 1 selected, 0 unselected
            if (state != 2 && (select ? state != 1

                    : state != 0)) {

                list.select(i);

                String path = TextUtils.getKeyPart(list

                .getText(i));

                if (select) {

                    AppState.selectedFiles.addElement(path);

                    adjustCounter(mediaType, +1);

                } else {

                    // This guard keeps removeElement and the counter from running on a null or
                    // empty selection, while the item itself has already been toggled.
                    if (AppState.selectedFiles != null
                            && AppState.selectedFiles.size() > 0) {

                        AppState.selectedFiles.removeElement(path);
                        adjustCounter(mediaType, -1);

                    }
                }
            }
        }
        screen.repaint();
    }

    private void toggleItem(boolean selected) {

        int index = screen.getSelectedIndex() - list.startIndex;

        int state = list.getState(index);

        if (state == 2) {

            return;
        }

        // Returns when the item already has the wanted state, so the path and the counter are not
        // changed twice.
        if (selected ? state == 1

                : state == 0) {
            return;
        }

        list.select(index);
        screen.repaint();
        final String path = TextUtils.getKeyPart(list

        .getText(index));
        // The state read after select decides whether the path is added or removed.
        if (list.getState(index) == 1) {

            AppState.selectedFiles.addElement(path);

            adjustCounter(mediaType, +1);
        } else {
            AppState.selectedFiles.removeElement(path);

            adjustCounter(mediaType, -1);
        }
    }

    public final void onCommand(Command cmd, Displayable d) {
        try {
            if (cmd == null) {
                return;
            }

            // The select key flips the highlighted item: state 0 selects it, any other state
            // deselects it, and toggleItem ignores state 2.
            if (cmd == menuCommand && screen != null) {
                int index = screen.getSelectedIndex() - list.startIndex;
                final int state = list.getState(index);
                toggleItem(state == 0);
            } else if (cmd == leftAltCommand) {

                // Commands are rebuilt first so sync appears only while files are selected; the
                // menu opens only when it has at least one command.
                updateMenuCommands();
                if (menu.commands.size() > 0) {
                    menu.showMenu();
                }
            } else if (cmd == rightAltCommand) {
                // The right soft key behaves like the close command.
                onCommand(closeCommand, d);
            } else if (cmd == selectCommand) {
                toggleItem(true);
            } else if (cmd == deselectCommand) {
                toggleItem(false);
            } else if (cmd == closeCommand) {
                // The screen is released before the MediaSelectForm starts, so its references are
                // dropped first.
                release();
                new MediaSelectForm(mode).start(null);
            } else if (cmd == syncCommand) {

                // The sync command gets a fresh FilesScreen built from the same paths, title,
                // mode, footer and media type to return to.
                new SyncCommand(mode, 20,
                        this, new FilesScreen(paths,
                                AppState.logo, title, mode,

                                footer, mediaType)).start(null);
                // Popup mode and texts are set after the sync command starts, which is when the
                // popup is expected to exist.
                if (AppState.popup != null) {
                    AppState.popup.setMode(2);
                    AppState.popup.updateMessage(AppState

                    .strings.lookup("19"));
                    AppState.popup.updateMessage(AppState.strings

                    .lookup("67"));
                }

            } else if (cmd == selectAllCommand) {
                setSelected(true);
            } else if (cmd == deselectAllCommand) {
                setSelected(false);
            } else if (errorScreen != null
                    && getShownFormId() == errorScreen.hashCode()) {
                // Here the form starts before release, the reverse of the close branch.
                new MediaSelectForm(mode).start(null);
                release();
            }
        } catch (Exception e) {
            TextUtils.log("ItemsList.commandAction(): " + e);
        }
    }

    private void buildErrorScreen(String iconPath, String msg) {
        try {

        // Uses the screen title as subtitle and only a right key labelled with string 8. An
        // IOException leaves errorScreen null, so onCommand's error branch never matches.
        errorScreen = new MenuScreen(this, AppState.display.getCurrent(), TextUtils.loadIcon(iconPath), msg, "",

        AppState.strings.lookupShort("8"));
            errorScreen.setHeader(AppState.logo, AppState.strings.lookup("0"));
            errorScreen.setSubTitle(title);
            AppState.display.setCurrent(errorScreen);
        } catch (IOException e) {
            errorScreen = null;
        }
    }

    /**
     * Adjust counters according to media type
     *
     * @param mediaType
     *            The media type
     * @param adjustment
     *            The delta (+1 for increase, -1 for decrease)
     */
    public static final void adjustCounter(final int mediaType,

                                           final int adjustment) {

        // Counters never drop below zero: pictureCount 0 with -1 becomes -1, then Math.max sets it
        // back to 0. Types other than 0, 1 and 2 change nothing.
        switch (mediaType) {
            case 0:
                MediaSelectForm.pictureCount += adjustment;

                MediaSelectForm.pictureCount = Math.max(0, MediaSelectForm.pictureCount);

                break;
            case 1:
                MediaSelectForm.audioCount += adjustment;

                MediaSelectForm.audioCount = Math.max(0, MediaSelectForm.audioCount);

                break;
            case 2:
                MediaSelectForm.videoCount += adjustment;

                MediaSelectForm.videoCount = Math.max(0, MediaSelectForm.videoCount);

                break;
        }
    }

    /**
     * Reset the counters and the selected files
     */
    public static final void resetCounters() {

        MediaSelectForm.pictureCount = 0;

        MediaSelectForm.audioCount = 0;

        MediaSelectForm.videoCount = 0;

        // A new Vector replaces the old one rather than clearing it.
        AppState.selectedFiles = new Vector();
    }

}

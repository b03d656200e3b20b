import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * The program's global state, all static: the MIDlet, the display, the settings, the strings, the
 * log, the shared request object and the values the server's replies leave for later screens.
 */
public final class AppState {

    /** Full URLs of the media files chosen for the next upload (FilesListForm marks them). */
    public static java.util.Vector selectedFiles = new java.util.Vector();

    /** The MIDlet: app properties, destroyApp and notifyDestroyed. */
    public static Backup midlet;

    public static Display display;
    public static Settings settings;
    public static StringLookup strings;

    /** The log that TextUtils.log writes to and "* # *" shows. */
    public static LogForm log;

    /** Header logo of every screen, and the shared off-screen buffer of MenuScreen. */
    public static Image logo, offscreenImage;

    /** Bit 1 slow sync allowed, bit 2 no PIM API, bit 4 no FileConnection API. */
    public static int capabilities;

    /** APP_PROFILE; 3 takes the login from the app properties. */
    public static int profile;
    public static boolean defaultProfile;

    public static boolean compactLayout;
    /** Progress display flags; bit 16: the media bar of the progress popup counts bytes. */
    public static int displayFlags;
    public static boolean skipIconScaling;

    /** "Save login data". */
    public static boolean rememberLogin;

    public static HttpClient http;
    public static PopupDialog popup;

    /** Time of the last request (ms); 0 makes the next request send the login again. */
    public static long lastAccessTime;
    /** Values of the restore start (/check): the backup to restore and the ids asked for. */
    public static String backupId, downloadIds;
    /** Counts the requests that failed while the progress popup was in state 0; nothing in the program creates one. */
    public static FailureCounter failureCounter;

    /** The screen to return to after an error. */
    public static ActionForm currentScreen;

    public static DisplayMonitor displayMonitor;

    /** Cleared when the program is being ended. */
    public static boolean running = true;

    /** Service level from the check-user reply; 2 = media backup subscribed. */
    public static int serviceLevel;

    /** Free space on the server ("FS" of the check-user reply). */
    public static int serverFreeSpace;

    /** Language id sent as "lang": 0 English, 1 Hebrew, 2 Arabic, 3 Russian, 4 French, 5 Dutch. */
    public static int languageId;
    /** languageId of English. */
    public static final int LANG_EN = 0;

    /** Sign-in state flags read by the status dispatch (ProvisioningScreen, BaseForm). */
    public static boolean pendingLogin, signedIn, limitedMode;

    /** Mode of the running sync (SyncCommand): 4 remote, 8 backup, 16 media upload, 32 restore. */
    public static int syncMode;
    /** The report of the running sync, and the engine that runs it. */
    public static ReportForm report;
    public static DownloadContext syncEngine;
    /** The known-item lists (FolderList) and the PIM access layer, built at the first sync. */
    public static FolderList folderList;
    /** The file download being written (restore of media files). */
    public static ContentWriter fileWriter;
    public static PimSync pimSync;
    /** Bit 1: PIM items may lack a UID (sent with an empty UI line, not remembered). */
    public static int pimFlags;
    /** The change finder queues every change instead of stopping at PACKET_MAX_VITEMS. */
    public static boolean unlimitedQueue;

    /** Ends the program. */
    public static void exitApp() {
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /** Opens the main menu. */
    public static void showMainScreen() {
        new MainMenu().start(null);
    }

    /** Contacts are always backed up: their row in the settings is fixed (state 2), bit 1 always set. */
    public static boolean contactsRequired() {
        return true;
    }

    /** Sets up the server side of the global state before anything else. */
    public static void initServer() {
        http = null;
        serviceLevel = 0;
        serverFreeSpace = 0;
    }

    /** Late start-up, once the access check passed: the request object, the logo, the known items. */
    public static void init() {
        http = new HttpClient();
        logo = TextUtils.loadIcon("/icons/logo.png");
        folderList = new FolderList();
    }

    /** The string table of the LANGUAGE setting; only the English table is in the program. */
    public static StringLookup loadStrings() {
        languageId = TextUtils.parseIntSafe(settings.get("LANGUAGE"));
        return new StringTable();
    }

    /** Right-to-left layout for Hebrew and Arabic. */
    public static boolean isRightToLeft() {
        return languageId == 1 || languageId == 2;
    }

    /** Registered once the agreement was accepted, that is FIRST_RUN is cleared. */
    public static boolean isRegistered() {
        return settings != null && "0".equals(settings.get("FIRST_RUN"));
    }

    /** The About text: version, last backup and free space on the server. */
    public static String buildVersionText() {
        return TextUtils.formatTemplate(strings.lookup("38"), new Object[] {
            TextUtils.getAppPropertyOr("MIDlet-Version", ""), settings.get("LAST_BACKUP"),
            TextUtils.formatSize(serverFreeSpace, true)});
    }
}

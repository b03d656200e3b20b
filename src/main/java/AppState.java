import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * The program's global state, all static: the MIDlet, the display, the settings, the strings, the
 * log, the shared request object and the values the server's replies leave for later screens.
 */
public final class AppState {

    /** The MIDlet: app properties, destroyApp and notifyDestroyed. */
    public static Backup loader;

    public static Display display;
    public static Settings settings;
    public static StringLookup strings;

    /** The log that TextUtils.log writes to and "* # *" shows. */
    public static LogForm language;

    /** Header logo of every screen, and the shared off-screen buffer of MenuScreen. */
    public static Image logo, icon;

    /** Bit 1 slow sync allowed, bit 2 no PIM API, bit 4 no FileConnection API. */
    public static int capabilities;

    /** APP_PROFILE; 3 takes the login from the app properties. */
    public static int profile;
    public static boolean defaultProfile;

    public static boolean compactLayout;
    public static boolean skipIconScaling;

    /** "Save login data". */
    public static boolean rememberLogin;

    public static HttpClient http;
    public static PopupDialog popup;

    /** The screen to return to after an error. */
    public static ActionForm currentScreen;

    public static DisplayMonitor displayMonitor;

    /** Service level from the check-user reply; 2 = media backup subscribed. */
    public static int responseCode;

    /** Free space on the server ("FS" of the check-user reply). */
    public static int backupCount;

    /** Language id sent as "lang". */
    public static int languageId;
}

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Base canvas that detects the handset once and publishes screen size, soft-key codes and handset
 * flags as statics shared by every screen.
 */
public abstract class HandsetCanvas extends Canvas {

    
    public Command menuCommand = null;
    public Command backCommand = null;
    public Command helpCommand = null;
    public Command leftCommand = null;
    public Command rightCommand = null;
    public Command leftAltCommand = null;
    public Command rightAltCommand = null;
    public Command fireCommand = null;

    
    /** hashCode of the message screen last shown for this listener (MenuScreen sets it). */
    private int shownFormId;

    
    public static int screenWidth;
    public static int contentHeight;
    public static int screenHeight;
    public static int softKeyBarHeight;

    
    public static int keyLeftSoft;
    public static int keyFire;
    public static int keyRightSoft;
    public static int keyNone;

    
    public static FileRoots handset = null;
    public static boolean isNokia;
    public static boolean is40Series;
    public static boolean is60Series;
    public static boolean isSonyEricsson;
    public static boolean isIden;
    public static boolean isOtherHandset;
    public static boolean isSagem;
    public static boolean isMotorola;
    public static boolean isSamsung;
    public static boolean isSamsungF480;
    public static boolean isJp6Series;
    public static boolean isBlackBerry;
    public static boolean isLg;
    public static String handsetModel;
    /** A UIQ handset (nothing detects one). */
    public static boolean isUiq;
    /** Start-up skips the capability or the access check. */
    public static boolean skipCapabilityCheck, skipAccessCheck;
    /** A debug build of the handset firmware. */
    public static boolean debugMode;
    /** Runs in a desktop simulator whose memory card is C:. */
    public static boolean simulator;
    /** The "ini" record carries two more keyless fields. */
    public static boolean extendedIni;
    /** The calendar has to-dos beside events (item type bit 4). */
    public static boolean hybridCalendar = true;
    /** The phone's time zone (PIM hour corrections depend on its daylight saving). */
    public static java.util.TimeZone timeZone = java.util.TimeZone.getDefault();
    /** The handset has a native Back key, so back commands get type BACK. */
    public static boolean hasBackCommand;
    /** A trial handset: the agreement request asks for 3 rows. */
    public static boolean trial;
    /** Old firmware, a low-end handset or slow drawing: the popup draws no rounded frames. */
    public static boolean legacyFirmware, lowEndDevice, slowGraphics;
    /** PIM quirks of the handset; all false on a plain phone. */
    public static boolean strictPim, fixedTelAttributes, resetFormattedName, orderedTel, extendedNames,
            formattedNameOnly, customFields, reserialize, singleAddressBook;
    /** Java platform tag of the handset ("JP-8", "SJP", "EJP", ...), "" when unknown. */
    public static String platform = "";
    /** Memory-card root found by the change finder ("" until looked up). */
    public static String memoryCardDir = "";

    
    private void initKeyCodes() {
        keyLeftSoft = -6;
        keyFire = -5;
        keyRightSoft = -7;
        // Sum of the three soft-key codes, here -6 + -5 + -7 = -18.
        keyNone = keyLeftSoft + keyFire + keyRightSoft;
    }

    
    /**
     * The first brand token found wins, so short tokens such as "LG" are tested late; moving them
     * earlier would capture platform strings that merely contain those letters. Any exception,
     * including an unidentified platform, ends in the Motorola fallback below.
     */
    public static final void detectHandset() {
        String detected = TextUtils.getSystemPropertyOr("microedition.platform", null);
        try {
            // An empty platform, "j2me" or the toolkit emulator name is not used; the
            // HANDSET_PLATFORM application property is tried instead, and its "j2me" default fails
            // the next check.
            if (detected == null || detected.length() < 1
                    || "j2me".equals(detected) || "SUNMICROSYSTEMS_WTK".equalsIgnoreCase(detected)) {
                detected = TextUtils.getAppPropertyOr("HANDSET_PLATFORM", "j2me");
            }

            if (detected == null || detected.length() <= 0 || "j2me".equals(detected)) {
                throw new IOException("The handset not identified1" + detected);
            }

            // Uppercased so every brand match below ignores case.
            detected = detected.toUpperCase();
            int index = detected.indexOf("NOKIA");
            if (index != -1) {
                // The model is the text after the brand token, e.g. "NOKIA6300" gives "6300".
                handset = new NokiaMediaFolders(detected.length() > 5 ? detected.substring(index + 5).trim() : "");
                return;
            }

            index = detected.indexOf("SONYERICSSON");
            if (index != -1) {
                handset = new DeviceMediaPaths(detected.length() > 12 ? detected.substring(index + 12).trim() : "");
                return;
            }

            index = detected.indexOf("MOTOROLA");
            if (index != -1) {
                String model = detected.length() > 8 ? detected.substring(index + 8).trim() : "";
                // L6, L7 and L9 get the "SLVR" profile; every other Motorola model gets "GENERIC".
                handset = new MotorolaMediaFolders(model, "L6".equals(model) || "L7".equals(model) || "L9".equals(model) ? "SLVR" : "GENERIC");
                return;
            }

            index = detected.indexOf("IDEN");
            if (index != -1) {
                handset = new IdenMediaFolders(detected.length() > 4 ? detected.substring(index + 4).trim() : "");
                return;
            }

            if (detected.indexOf("SAGEM") != -1) {
                handset = new SagemFileRoots();
                return;
            }

            index = detected.indexOf("SGH");
            if (index != -1) {
                // Unlike the other brands the model keeps its "SGH" prefix and is cut at the first
                // '/', e.g. "SGH-F480/XX" gives "SGH-F480".
                String model = detected.length() > 3 ? detected.substring(index).trim() : "SAMSUNG";
                int slash = model.indexOf('/');
                if (slash != -1) {
                    model = model.substring(0, slash);
                }
                handset = new GenericFileRoots(model);
                return;
            }

            index = detected.indexOf("LG");
            if (index != -1) {
                // Skips "LG" plus one separator and stops at the first space, e.g. "LG-KU990 V10"
                // gives "KU990".
                String model = detected.length() > 3 ? detected.substring(index + 3).trim() : "";
                int space = model.indexOf(' ');
                if (space != -1) {
                    model = model.substring(0, space);
                }
                handset = new MediaLocations(model);
                return;
            }

            index = detected.indexOf("BLACKBERRY");
            if (index != -1) {
                handset = new BlackBerryStorage(detected.length() > 7 ? detected.substring(index + 7).trim() : "");
                return;
            }

            throw new IOException("This handset not identified " + detected);
        } catch (Exception e) {
            // Unknown handsets fall back to a Motorola profile
            handset = new MotorolaMediaFolders("V3X/E770" + e);
        }
    }

    /**
     * Detects the handset on first use and sets the handset and layout flags.
     */
    public HandsetCanvas() {
        // Detection runs only for the first canvas; the flags below are recomputed from the shared
        // result on every construction.
        if (handset == null) {
            detectHandset();
        }
        isNokia = handset instanceof NokiaMediaFolders;
        is40Series = isNokia && handset.series.equals("40");
        is60Series = isNokia && handset.series.equals("60");
        isSonyEricsson = (handset instanceof DeviceMediaPaths);
        isIden = (handset instanceof IdenMediaFolders);
        isOtherHandset = (handset instanceof OtherHandset);
        isSagem = (handset instanceof SagemFileRoots);
        isMotorola = (handset instanceof MotorolaMediaFolders);
        handsetModel = isMotorola ? handset.series : "";
        isSamsung = (handset instanceof GenericFileRoots);
        isSamsungF480 = isSamsung && handset.platform.toUpperCase().indexOf("SGH-F480") != -1;
        isJp6Series = isSonyEricsson && (handset.series.equals("JP6") || handset.series.equals("JP7"));
        isBlackBerry = (handset instanceof BlackBerryStorage);
        isLg = (handset instanceof MediaLocations);		
        // BlackBerry stays out of full-screen mode and gets no drawn soft-key bar; elsewhere the
        // bar is the title font height plus 10 pixels.
        if (!isBlackBerry) {
            setFullScreenMode(true);
        }
        initKeyCodes();
        softKeyBarHeight = isBlackBerry ? 0 : MenuScreen.titleFont.getHeight() + 5 + 5;
        // iDEN models found in IDEN_PHONES (a substring match against the list) use
        // IDEN_SOFT_HEIGHT, default 20; other iDEN models use 18.
        if (isIden) {
            softKeyBarHeight = TextUtils.getAppPropertyOr("IDEN_PHONES", "i850,i860").
                    indexOf(handset.model) != -1 ? TextUtils.getAppPropertyIntOr("IDEN_SOFT_HEIGHT", 20) : 18;
        }
        // Read after setFullScreenMode so the sizes are those of the full-screen canvas.
        screenWidth = getWidth();
        screenHeight = getHeight();
        contentHeight = screenHeight - softKeyBarHeight;
        // Small means a content area under 57600 pixels; e.g. 240 x 320 with a 30 pixel bar gives
        // 240 x 290 = 69600, not small.
        AppState.compactLayout = contentHeight * screenWidth < 240 * 240;
    }

    public final int getShownFormId() {
        return shownFormId;
    }

    public final void setShownFormId(int shownFormId) {
        this.shownFormId = shownFormId;
    }

	/**
	 * With leftSide true only the left and right commands are consulted, otherwise the alternate
	 * and fire commands. An unmatched key or unset command gives "".
	 */
	public final String getSoftKeyLabel(int keyCode, boolean leftSide) {
        String label = "";
		if (leftSide) {
			if (keyCode == keyLeftSoft && leftCommand != null) {
				label = leftCommand.getLabel();
			} else if (keyCode == keyRightSoft && rightCommand != null) {
				label = rightCommand.getLabel();
			}
		} else {
			if (keyCode == keyLeftSoft && leftAltCommand != null) {
				label = leftAltCommand.getLabel();
			} else if (keyCode == keyRightSoft && rightAltCommand != null) {
				label = rightAltCommand.getLabel();
			} else if (keyCode == keyFire && fireCommand != null) {
				label = fireCommand.getLabel();
			}
		}
        return label;
    }

    /**
     * <p>
     * Stores the IMEI number in the configuration store if the handset does not provide one.
     * </p>
     * @param imei value to save
     */
    public static final void storeImei(String imei) {
        String handsetImei = "";
        if (handset != null) {
            handsetImei = handset.imei;
        }
        // An IMEI from the handset takes precedence; the given value is saved only when the
        // handset has none and the value is not blank.
        if ((handsetImei == null || handsetImei.length() <= 0) && imei != null && imei.trim().length() > 0) {
            Settings.setBackupValue("X-IMEI", imei);
        }
    }

    /**
     * Retrieves the IMEI code.
     * @return the handset's IMEI code, or the stored one if the handset has none.
     */
    public static final String getImei() {
        String imei = "";
        if (handset != null) {
            imei = handset.imei;
        }
        if (imei == null || imei.length() <= 0) {
            imei = Settings.getBackupValue("X-IMEI");
        }
        return imei;
    }

    public void paint(Graphics g) {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void onCommand(Command command, Displayable s) {
    }
}

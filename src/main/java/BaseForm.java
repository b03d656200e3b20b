import javax.microedition.lcdui.Command;

/**
 * Base class for screens that show error, alert and info message forms.
 */
public abstract class BaseForm extends ActionForm {

    protected int mode = 1;

    /** Screen flags */
    protected int status = 2;

    protected MenuScreen errorScreen;

    protected MenuScreen alertScreen;

    protected MenuScreen infoScreen;

    /**
     * Removes the 512 flag from <i>bits</i> when limited mode is active.
     *
     * @param bits
     *            the mask to filter.
     * @return the filtered mask.
     */
    protected final int filterFlags(int bits) {
        // 512 is subtracted only when it is set, so no other bit can be disturbed; 514 becomes 2.
        if (AppState.limitedMode && TextUtils.hasFlag(bits, 512)) {
            return bits - 512;
        }
        return bits;
    }

    /**
     * Outside app mode 2, when any of the 64, 128 or 256 item types is set,
     * only the lower three item type bits are kept.
     */
    protected final void normalizeItemTypes() {

        int types = TextUtils.parseIntSafe(AppState.settings

        .get("ITEM_TYPES"));

        final boolean isMediaService = AppState.serviceLevel == 2;

        // "& 7" keeps only bits 1, 2 and 4. For example, 70 (64 + 4 + 2) is stored as "6".
        final boolean hasExtraItems = (TextUtils.hasFlag(types, 64)

                || TextUtils.hasFlag(types, 128) || TextUtils.hasFlag(types,

                256));

        if (!isMediaService && hasExtraItems) {

            AppState.settings
                    .set("ITEM_TYPES", "" + (types & 7));
        }
    }

    public abstract void onBack();

    public final void show() {}

    /**
     * Returns true whenever the help screen is current, even when the command matches neither
     * dialog command, so callers stop handling it.
     */
    public final boolean handleCommand(Command command) {

        if (infoScreen != null && getShownFormId()

                == infoScreen.hashCode()) {

            if (TextUtils.hasFlag(status, 512) || TextUtils.hasFlag(status, 256)) {

                if (command == rightCommand) {

                    AppState.exitApp();

                } else if (command == leftCommand) {

                    // Flag 512 is checked before 256, so it takes precedence when both are set.
                    // Flag 32 is cleared together with it.
                    if (TextUtils.hasFlag(status, 512)) {

                        status -= 512;

                        if (TextUtils.hasFlag(status, 32)) {
                            status -= 32;
                        }

                        try {
                            (AppState.popup = new PopupDialog())

                            .showCanvas(null, AppState.strings.lookup("67"));
                            onBack();
                        } catch (Exception e) {
                            // On failure the error is shown with flag 16 added, which gives the
                            // error screen the extra button label "57".
                            showErrorWithFlags(null, status | 16);
                        }

                    } else if (TextUtils.hasFlag(status, 256)) {

                        // The 256 path refreshes the main screen before restarting the app.
                        if (AppState.popup != null) AppState.popup.stop();
                        AppState.exitApp();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets <code>null</code> to the dialog commands and to the alert and
     * error screens, so that they can be garbage-collected.
     */
    public final void release() {
        rightCommand = null;
        leftCommand = null;
        alertScreen = null;
        errorScreen = null;
    }

    /**
     * Show error.
     *
     * @param message
     *            the error message (if <code>null</code>, 'wrong operation'
     *            message is used.
     * @param mask
     *            additional flags.
     */
    public final boolean showErrorWithFlags(String message, int mask) {
        // The mask replaces the current flags instead of being added to them.
        status = mask;
        return showMessage(message);
    }

    /**
     * Show error popup for specified message.
     *
     * @param message
     *            the error message (if <code>null</code>, 'wrong operation'
     *            message is used.
     */
    public final boolean showMessage(String message) {
        buildErrorScreen(message != null ? message : AppState.strings

        .lookup("28"));
        return true;
    }

    private void buildErrorScreen(String message) {

        errorScreen = buildMessage(message,

                "/icons/errb.png", TextUtils

                        .hasFlag(status, 16) ? AppState.strings

                                .lookupShort("57") : "", AppState.strings

                                .lookupShort("14"));
    }

    /**
     * Build alert screen.
     * @param icon the icon.
     * @param message the column label.
     * @param right The right label.
     * @param left The left label.
     */
    protected final void showAlert(final String icon,
            final String message, final String left, final String right) {

        alertScreen = buildMessage(message,
                icon, left, right);
    }

    /**
     * Build info screen.
     * @param icon the icon.
     * @param message the column label.
     * @param right The right label.
     * @param left The left label.
     */
    protected final void showInfo(final String icon,
            final String message, final String left, final String right) {

        infoScreen = buildMessage(message,
                icon, left, right);
    }

    /** Builds and shows a message dialog with the left and right labels; null if it cannot be built. */
    private MenuScreen buildMessage(String message, String icon, String left, String right) {
        try {
            MenuScreen form = new MenuScreen(this, AppState.display.getCurrent(),
                    TextUtils.loadIcon(icon), message, left, right);
            form.setHeader(AppState.logo, AppState.strings.lookup("0"));
            form.setSubTitle(" ");
            form.onDisplayChanged(this);
            AppState.display.setCurrent(form);
            return form;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean isBusy() {
        return false;
    }

}

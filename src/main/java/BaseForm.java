import javax.microedition.lcdui.Command;

/**
 * Base class for screens that show error, info and help message forms.
 */
public abstract class BaseForm extends BaseScreen {

    protected int formType = 1;

    /** Screen flags */
    protected int flags = 2;

    protected Form errorScreen;

    protected Form infoScreen;

    protected Form helpScreen;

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

        final boolean isBinaryApp = AppState.appMode == 2;

        // "& 7" keeps only bits 1, 2 and 4. For example, 70 (64 + 4 + 2) is stored as "6".
        final boolean hasExtraItems = (TextUtils.hasFlag(types, 64)

                || TextUtils.hasFlag(types, 128) || TextUtils.hasFlag(types,

                256));

        if (!isBinaryApp && hasExtraItems) {

            AppState.settings
                    .put("ITEM_TYPES", "" + (types & 7));
        }
    }

    public abstract void onBack();

    public final void show() {}

    /**
     * Returns true whenever the help screen is current, even when the command matches neither
     * dialog command, so callers stop handling it.
     */
    public final boolean handleCommand(Command command) {

        if (helpScreen != null && currentScreenHash()

                == helpScreen.hashCode()) {

            if (TextUtils.hasFlag(flags, 512) || TextUtils.hasFlag(flags, 256)) {

                if (command == dialogExitCommand) {

                    AppState.controller.exit();

                } else if (command == dialogContinueCommand) {

                    // Flag 512 is checked before 256, so it takes precedence when both are set.
                    // Flag 32 is cleared together with it.
                    if (TextUtils.hasFlag(flags, 512)) {

                        flags -= 512;

                        if (TextUtils.hasFlag(flags, 32)) {
                            flags -= 32;
                        }

                        try {
                            AppState.display

                            .setCurrent(AppState.mainScreen);
                            onBack();
                        } catch (Exception e) {
                            // On failure the error is shown with flag 16 added, which gives the
                            // error screen the extra button label "57".
                            showErrorWithFlags(null, flags | 16);
                        }

                    } else if (TextUtils.hasFlag(flags, 256)) {

                        // The 256 path refreshes the main screen before restarting the app.
                        AppState.mainScreen.refresh();
                        AppState.restart();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets <code>null</code> to the dialog commands and to the info and
     * error screens, so that they can be garbage-collected.
     */
    public final void release() {
        dialogExitCommand = null;
        dialogContinueCommand = null;
        infoScreen = null;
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
        flags = mask;
        return showError(message);
    }

    /**
     * Show error popup for specified message.
     *
     * @param message
     *            the error message (if <code>null</code>, 'wrong operation'
     *            message is used.
     */
    public final boolean showError(String message) {
        buildErrorScreen(message != null ? message : AppState.messages

        .get("28"));
        return true;
    }

    private void buildErrorScreen(String message) {

        errorScreen = Form.createMessage(this, " ", message,

                "/icons/errb.png", Util

                        .hasFlag(flags, 16) ? AppState.messages

                                .getText("57") : "", AppState.messages

                                .getText("14"));
    }

    /**
     * Build information screen.
     * @param icon the icon.
     * @param collabel the column label.
     * @param right The right label.
     * @param left The left label.
     */
    protected final void buildInfoScreen(final String icon,
            final String collabel, final String right, final String left) {

        infoScreen = Form.createMessage(this, " ", collabel,
                icon, right, left);
    }

    /**
     * Build help screen.
     * @param icon the icon.
     * @param collabel the column label.
     * @param right The right label.
     * @param left The left label.
     */
    protected final void buildHelpScreen(final String icon,
            final String collabel, final String right, final String left) {

        helpScreen = Form.createMessage(this, " ", collabel,
                icon, right, left);
    }

    public final boolean hasMenu() {
        return false;
    }

}

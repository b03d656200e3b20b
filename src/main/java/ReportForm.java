/*
 * Builds the result screen for a sync session and counts contact and calendar changes into shared
 * counters. showReport chooses the message and tone from the form's text, the sync mode bits and
 * its mode argument. showReportForm then displays the message and stores the tone as mode, which
 * onCommand later uses to decide where dismissal leads. The other lifecycle methods required by
 * ActionForm do nothing here.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ReportForm extends ActionForm {

    public ActionForm parent;
    public MenuScreen reportForm;
    public String text = "";
    private int mode = 0;
    /**
     * Static and replaced by every constructor call, so all instances share the counters of the
     * most recently built one.
     */
    public static Counters counts = null;
    /** Statistics of this sync session (AppState.report). */
    public SyncStats stats = new SyncStats();

    public ReportForm(ActionForm parent) {
        this.parent = parent;
        counts = new Counters(this);
    }

    public final void start(Object parameter) {
    }

    /**
     * A non-blank text is looked up and forces tone 1, the error icon. Otherwise mode 0 fills a
     * template with counts and other modes get a fixed string. Example: mode 0 with bit 8 set
     * fills template "60" with contacts, calendar items, media files, media size and server free
     * space.
     */
    public final void showReport(int mode) {
        this.mode = mode;
        int tone = mode;
        String message = null;
        if ((text != null) && (text.trim().length() > 0)) {
            message = AppState.strings.lookup(text);
            tone = 1;
        } else {
            Object[] values = new Object[]{
                    Integer.toString(counts.contacts),
                    Integer.toString(counts.calendarItems),
                    Integer.toString(counts.mediaFiles),
                    TextUtils.formatSize(counts.mediaBytes, true),
                    TextUtils.formatSize(AppState.serverFreeSpace, true)
            };
            if ((AppState.syncMode & 8) == 8)
                if (this.mode == 0)
                    message = TextUtils.formatTemplate(AppState.strings.lookup("60"), values);
                else
                    message = AppState.strings.lookup("70");
            else if (TextUtils.hasFlag(AppState.syncMode, 16)) {
                // With bit 16, template "72" takes only the three media-related values.
                if (this.mode == 0)
                    message = TextUtils.formatTemplate(AppState.strings.lookup("72"), new Object[]{
                            Integer.toString(counts.mediaFiles),
                            TextUtils.formatSize(counts.mediaBytes, true),
                            TextUtils.formatSize(AppState.serverFreeSpace, true)
                    });
                else
                    message = AppState.strings.lookup("28");
            } else if (this.mode == 0) {
                message = TextUtils.formatTemplate(AppState.strings.lookup("65"), values);
            } else {
                message = AppState.strings.lookup("71");
            }
        }

        showReportForm(tone, message);
    }

    public final void showReportForm(int tone, String message) {
        try {
            // From here mode holds the tone: 1 selects the error icon and makes onCommand show the
            // current screen; any other value gives the success icon and restarts the parent.
            mode = tone;
            reportForm = new MenuScreen(this, AppState.display.getCurrent(),
                    TextUtils.loadIcon((mode == 1 ? "/icons/errb.png" : "/icons/scsb.png")),
                    message, "", AppState.strings.lookupShort("8"));

            reportForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
            String subtitle = null;
            int itemTypes = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));

            // The subtitle follows the same bit priority as the message, with bit 8 split further
            // on whether ITEM_TYPES has high flags.
            if (TextUtils.hasFlag(AppState.syncMode, 8))
                subtitle = AppState.strings.lookup((SyncFlags.hasHighFlags(itemTypes) ? "62" : "61"));
            else if (TextUtils.hasFlag(AppState.syncMode, 16))
                subtitle = AppState.strings.lookup("19");
            else
                subtitle = AppState.strings.lookup("63");

            reportForm.setSubTitle(subtitle);
            reportForm.onDisplayChanged(reportForm);
            AppState.display.setCurrent(reportForm);
        } catch (Exception ex) {
            // With no report screen kept, onCommand ignores later commands.
            reportForm = null;
        }
    }

    public final void release() {
    }

    public final boolean showMessage(String message) {
        return false;
    }

    public final void show() {
    }

    public final boolean isBusy() {
        return false;
    }

    public final void onCommand(Command command, Displayable displayable) {
        if (command == null)
            return;
        try {
            // Acts only while the report screen itself is shown, compared by hash code.
            if ((reportForm != null) && (getShownFormId() == reportForm.hashCode())) {
                if (mode == 0)
                    parent.start(null);
                else {
                    AppState.currentScreen.show();
                }
            }
        } catch (Exception ex) {
            TextUtils.log("Report.commandAction(): " + ex);
            new MainMenu().start(null);
        }
    }

    public final void countItems() {
        // Counting applies only when hasFlag reports bit 8 in the sync mode.
        if (!TextUtils.hasFlag(AppState.syncMode, 8)) return;
        PendingChange entry;
        for (int i = 0; i < FolderList.pendingChanges.size(); i++) {
            entry = (PendingChange) FolderList.pendingChanges.elementAt(i);
            // Skips entries with negative order, status 3 or type 448; of the rest, type 1 counts
            // as a contact and types 2 and 3 as calendar items.
            if (entry.order <= -1 || entry.status == 3 || entry.type == 448)
                continue;

            switch (entry.type) {
                case 1:
                    counts.contacts++;
                    break;
                case 2:
                case 3:
                    counts.calendarItems++;
                    break;
                default:
                    break;
            }
        }
    }
}

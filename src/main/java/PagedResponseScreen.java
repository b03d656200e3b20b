/*
 * Shows one page of server text as a list of rows, built from the reply already held in the shared
 * HTTP transfer. start decodes the body and rejects it unless it holds the valid-response marker.
 * It wraps the text to the screen width, takes the page number from the second element and turns
 * the remaining elements into rows. #Next# and #Prev# markers set paging flags instead of becoming
 * rows; buildLayout sets soft keys and commands from those flags, and next or previous fetch
 * another page through GetPageCmd with the same mode. mode picks where back leads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class PagedResponseScreen extends ActionForm {
    private CommandMenu commandMenu;
    private Command nextCommand, prevCommand, backCommand;
    private MenuScreen form, errorForm;
    private int page;
    private boolean hasPrev = false, hasNext = false;
    /**
     * Used by openTarget: 0 returns to the main menu, 2 starts an agreement request, and any other
     * value opens the media join form.
     */
    private int mode = 0;

    public PagedResponseScreen(int pg, int mode) {
        page = pg;
        this.mode = mode;
    }

    public final void start(Object args) {
        HttpTransfer downloader = AppState.http;
        try {
            String data;
            try {
                data = downloader.decodeBytes(downloader.responseBody);
            } catch (Exception ue) {
                TextUtils.log("UTF-8 error: " + ue);
                throw ue;
            }
            // A body without the marker throws, and the catch below shows the stock error dialog.
            if (data.indexOf("#WL_VALID_RESPONSE#") == -1)
                throw new Exception("Invalid response");

            form = new MenuScreen(this);
            form.requestScroll();
            // The split width is the screen width minus 7. Element 1 carries the page number
            // after a '/', and list entries start at element 2.
            Vector items = TextUtils.wrapText(data, MenuScreen.createFont(64, 0, 0), form.viewport.width - 7);
            // Example: an element "p/3" gives page 3, which the next and previous commands then
            // step from.
            page = TextUtils.parseIntSafe(TextUtils.afterChar((String) items.elementAt(1), '/')); // extract page number
            form.setHeader(AppState.logo, AppState.strings.lookup("0"));
            form.setSubTitle(AppState.strings.lookup("11"));
            form.showValuesOnly();

            MenuItem item;
            String text;
            for (int i = 2, len = items.size(); i < len; i++) {
                text = ((String) items.elementAt(i)).trim();
                // Blank entries are skipped, and the two markers only set flags, so they never
                // appear as rows.
                if (text.length() > 0) {
                    if ("#Next#".equals(text)) {
                        hasNext = true;
                    } else if ("#Prev#".equals(text)) {
                        hasPrev = true;
                    } else {
                        item = new MenuItem(new String[]{text}, MenuScreen.themeGradient);
                        item.checked = false;
                        item.selectable = true;
                        form.addItem(item);
                    }
                }
            }
            buildLayout();
            show();
            AppState.currentScreen = this;
        } catch (Exception ex) {
            TextUtils.log("TermsOfUse.todo():" + ex.getMessage());
            showMessage(null);
        }
    }

    public final void release() {
        // Scrolling stops before the form reference is dropped.
        if (form != null) form.stopScrolling();
        form = null;
        errorForm = null;
        backCommand = null;
        nextCommand = null;
        prevCommand = null;
        commandMenu = null;
    }

    public final boolean showMessage(String errText) {
        // A null text falls back to a stock message; returning true reports it as handled.
        createErrorForm(errText != null ? errText : AppState.strings.lookup("28"));
        return true;
    }

    public final void show() {
        if (form != null) {
            form.onDisplayChanged(this);
            AppState.display.setCurrent(form);
        } else TextUtils.log("TermsOfUse.FormEx not iniatilized");
    }

    public final boolean isBusy() {
        return false;
    }

    public final CommandMenu buildLayout() {
        commandMenu = new CommandMenu(this, form);
        backCommand = new Command(AppState.strings.lookupShort("8"), Command.SCREEN, 1);

        // With both flags, next and previous go into the menu and the left soft key is blank and
        // opens that menu; with one flag, its command only labels the left key and is not added to
        // the menu.
        if (hasNext) {
            nextCommand = new Command(AppState.strings.lookup("50"), Command.SCREEN, 3);
            if (hasPrev) commandMenu.addCommand(nextCommand);
        }
        if (hasPrev) {
            prevCommand = new Command(AppState.strings.lookup("51"), Command.SCREEN, 4);
            if(hasNext) commandMenu.addCommand(prevCommand);
        }
        // Left label: empty with both flags, the next label with only hasNext, the previous label
        // with only hasPrev, and empty with neither.
        commandMenu.setSoftKeys((hasNext && hasPrev) ? "" : (hasNext && nextCommand != null) ? nextCommand.getLabel() :
                            prevCommand != null ? prevCommand.getLabel() : "", null, backCommand.getLabel(), false);
        return commandMenu;
    }

    private void createErrorForm(String msg) {
        try {
        errorForm = new MenuScreen(this, AppState.display.getCurrent(), TextUtils.loadIcon("/icons/errb.png"), msg,
                "", AppState.strings.lookupShort("8"));
        errorForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
        errorForm.setSubTitle(AppState.strings.lookup("11"));
        errorForm.onDisplayChanged(this);
        AppState.display.setCurrent(errorForm);
        } catch (Exception e) {
            errorForm = null;
        }
    }

    private void openTarget() {
        if (mode == 0) {
            new MainMenuScreen().start(null);
            release();
        } else if (mode == 2) {
            AppState.popup = new PopupDialog();
            AppState.popup.showCanvas(null, AppState.strings.lookup("39"));
            new AgreementRequest(false).start(null);
        } else {
            new MediaJoinForm().start(null);
        }
    }

    public final void onCommand (Command command, Displayable d) {
        if (command == null) return;
        try {
            if (command == leftAltCommand) {
                // Mirrors buildLayout: the menu when both flags are set, else onCommand runs again
                // with the single command; with neither flag prevCommand is null and that call
                // returns at the null check.
                if (hasNext && hasPrev) commandMenu.showMenu();
                else if (hasNext) onCommand(nextCommand, d);
                else onCommand(prevCommand, d);
            } else if (command == rightAltCommand) {
                // The right soft key is handled as back.
                onCommand(backCommand, d);
            } else if (command == backCommand) {
                openTarget();
            } else if (command == nextCommand) {
                // The counter is advanced before the request, so from page 2 this asks for page 3;
                // the new screen reads its page number again from its own reply.
                new GetPageCmd(++page, mode).start(null);
            } else if (command == prevCommand) {
                new GetPageCmd(--page, mode).start(null);
            } else if (errorForm != null && getShownFormId() == errorForm.hashCode()) {
                try {
                    AppState.currentScreen.show();
                } catch (Exception ignored) {
                    openTarget();
                }
            }
        } catch (Exception e) {
            // Any failure while handling a command shows the stock error dialog.
            showMessage(null);
        }
    }
}

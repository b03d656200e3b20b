/*
 * Builds a help screen from the body of the last HTTP reply. start decodes
 * AppState.http.responseBody as UTF-8 and clears it. It needs the "#WL_VALID_RESPONSE#" marker and
 * shows only the text after it, with a soft-key menu. A reply without the marker, or any failure
 * while building, goes to showMessage's error screen instead. From either screen, onCommand starts
 * the main menu and then release drops both screens.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Reply handler of GetHelpCmd: shows the help text of the reply (everything after the
 * "#WL_VALID_RESPONSE#" marker) under the subtitle "Help". Back returns to the main menu.
 */
public class Help extends ActionForm {

	private MenuScreen form;

	private MenuScreen alertForm;

	private CommandMenu menu;

	/**
	 * The topic was sent with the request; the reply carries its text.
	 */
	public Help(String topic) {
	}

	public final void start(Object item) {
		try {
			HttpClient http = AppState.http;
			String response = TextUtils.decodeUtf8(http.responseBody);
			// The body is cleared once decoded, so its bytes are not kept while this screen lives.
			http.responseBody = null;
			int markerPos = response.indexOf("#WL_VALID_RESPONSE#");
			// The whole reply goes into the exception text, so the log shows what came back
			// instead of a valid answer.
			if (markerPos == -1) {
				throw new Exception("Invalid response: " + response);
			}

			form = new MenuScreen(this);
			form.setHeader(AppState.logo, AppState.strings.lookup("0"));
			form.setSubTitle(AppState.strings.lookup("10"));
			form.addText(response.substring(markerPos + "#WL_VALID_RESPONSE#".length()), false);

			menu = new CommandMenu(this, form);
			menu.setSoftKeys("", null, AppState.strings.lookupShort("8"), false);
			this.show();
			// Reached only when every step above succeeded, so a failed build leaves the previous
			// current screen in place.
			AppState.currentScreen = this;
		} catch (Exception ex) {
			TextUtils.log("Help.start(): " + ex);
			this.showMessage(null);
		}
	}

	public final void release() {
		if (form != null) {
			form.stopScrolling();
		}
		form = null;
		alertForm = null;
		menu = null;
	}

	public final boolean showMessage(String msg) {
		try {
			alertForm = new MenuScreen(this, AppState.display.getCurrent(),
					TextUtils.loadIcon("/icons/errb.png"),
					msg != null ? msg : AppState.strings.lookup("28"),
					"", AppState.strings.lookupShort("8"));
			alertForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			alertForm.setSubTitle(AppState.strings.lookup("10"));
			alertForm.onDisplayChanged(alertForm);
			AppState.display.setCurrent(alertForm);
		} catch (Exception ex) {
			// A null alertForm makes onCommand stop treating the shown screen as the error screen.
			alertForm = null;
		}
		return true;
	}

	public final void show() {
		if (form != null) {
			this.form.onDisplayChanged(this);
			AppState.display.setCurrent(form);
		} else {
			TextUtils.log("Help form not built");
		}
	}

	public final boolean isBusy() {
		return false;
	}

	public final void onCommand(Command cmd, Displayable source) {
		if (cmd == null)
			return;
		try {
			// The right soft key on the help screen, or any command while the error screen is
			// shown, leads to the main menu.
			if (cmd == rightAltCommand
					|| (alertForm != null && this.getShownFormId() == alertForm.hashCode())) {
				new MainMenu().start(null);
				this.release();
			}
		} catch (Exception ex) {
			TextUtils.log("Help.onCommand(): " + ex);
		}
	}
}

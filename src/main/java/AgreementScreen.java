/*
 * Two MenuScreens are kept: form holds the agreement text and its menu, and alertForm holds the
 * error dialog. onCommand tells them apart by comparing getShownFormId with alertForm's hash.
 * start must run first: it uses up the shared HttpClient's reply body, builds form, and only then
 * calls buildMenu, which attaches the menu to that form. Any exception in start or onCommand ends
 * in showMessage(null) with the default message.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Reply handler of GetAgreementCmd(false): shows the agreement text (the reply after the
 * "#WL_VALID_RESPONSE#" marker). Accept, Decline and "Tariffs and terms of use" are in the options
 * menu, and Accept is also on the right soft key. Accept sends the agree-only request, Decline
 * ends the program, and Tariffs opens the text pages, whose Back fetches the agreement again.
 */
public class AgreementScreen extends ActionForm {

	private MenuScreen form;

	private MenuScreen alertForm;

	private CommandMenu menu;

	private Command acceptCommand;

	private Command declineCommand;

	private Command tariffsCommand;

	public final void start(Object item) {
		try {
			HttpClient http = AppState.http;
			String response = TextUtils.decodeUtf8(http.responseBody);
			// Once decoded, the body is cleared so the shared client no longer holds this reply.
			http.responseBody = null;
			int markerPos = response.indexOf("#WL_VALID_RESPONSE#");
			// A reply without the marker throws, and the catch below shows the error dialog
			// instead of the form.
			if (markerPos == -1) {
				throw new Exception("Invalid response: " + response);
			}

			form = new MenuScreen(this);
			form.setHeader(AppState.logo, AppState.strings.lookup("0"));
			form.setSubTitle(AppState.strings.lookup("11"));
			// Only the text after the marker is shown; for "ab#WL_VALID_RESPONSE#Terms", markerPos
			// is 2, the marker is 19 chars long, and the substring from 21 is "Terms".
			form.addText(response.substring(markerPos + "#WL_VALID_RESPONSE#".length()), false);

			buildMenu();
			this.show();
			// This is set only after the form was shown, so a failed start does not make this
			// screen the return target.
			AppState.currentScreen = this;
		} catch (Exception ex) {
			TextUtils.log("AgreementScreen.start(): " + ex);
			this.showMessage(null);
		}
	}

	public final void release() {
		form = null;
		alertForm = null;
		menu = null;
		acceptCommand = declineCommand = tariffsCommand = null;
	}

	/**
	 * The error dialog offers "Try again" (fetch the agreement again) and "Exit".
	 */
	public final boolean showMessage(String msg) {
		try {
			alertForm = new MenuScreen(this, AppState.display.getCurrent(),
					TextUtils.loadIcon("/icons/errb.png"),
					msg != null ? msg : AppState.strings.lookup("28"),
					AppState.strings.lookup("57"), AppState.strings.lookup("14"));
			alertForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			alertForm.setSubTitle(AppState.strings.lookup("11"));
			alertForm.onDisplayChanged(alertForm);
			AppState.display.setCurrent(alertForm);
		} catch (Exception ex) {
			// With no dialog built, later commands are handled as if they came from the agreement
			// form.
			alertForm = null;
		}
		return true;
	}

	public final void show() {
		if (form != null) {
			this.form.onDisplayChanged(this);
			AppState.display.setCurrent(form);
		} else {
			TextUtils.log("AgreementScreen form not built");
		}
	}

	public final boolean isBusy() {
		return false;
	}

	public final CommandMenu buildMenu() {
		acceptCommand = new Command(AppState.strings.lookup("48"), Command.SCREEN, 1);
		declineCommand = new Command(AppState.strings.lookup("49"), Command.SCREEN, 2);
		tariffsCommand = new Command(AppState.strings.lookup("59"), Command.SCREEN, 3);

		menu = new CommandMenu(this, form);
		menu.addCommand(acceptCommand);
		menu.addCommand(declineCommand);
		menu.addCommand(tariffsCommand);
		// The right soft key carries the Accept label, and onCommand treats rightAltCommand like
		// acceptCommand.
		menu.setSoftKeys("", null, acceptCommand.getLabel(), false);

		return menu;
	}

	private void exitApp() {
		AppState.midlet.destroyApp(false);
		AppState.midlet.notifyDestroyed();
	}

	public final void onCommand(Command cmd, Displayable source) {
		if (cmd == null)
			return;
		try {
			// While the error dialog is shown, only its two buttons count, and every other command
			// is ignored.
			if (alertForm != null && this.getShownFormId() == alertForm.hashCode()) {
				if (cmd == leftCommand) {
					alertForm = null;
					new GetAgreementCmd(false).start(null);
				} else if (cmd == rightCommand) {
					this.release();
					this.exitApp();
				}
				return;
			}
			if (cmd == leftAltCommand) {
				menu.showMenu();
			} else if (cmd == rightAltCommand || cmd == acceptCommand) {
				// The wait popup stays up while the accept request runs.
				AppState.popup = new PopupDialog();
				AppState.popup.showCanvas(null, AppState.strings.lookup("53"));
				new GetAgreementCmd(true).start(null);
			} else if (cmd == declineCommand) {
				this.release();
				this.exitApp();
			} else if (cmd == tariffsCommand) {
				new GetPageCmd(1, 2).start(null);
			}
		} catch (Exception ex) {
			TextUtils.log("AgreementScreen.onCommand(): " + ex);
			this.showMessage(null);
		}
	}
}

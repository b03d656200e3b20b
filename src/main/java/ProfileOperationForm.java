/*
 * Drives a confirm-then-request exchange with the server, reusing one class for both the
 * confirmation screen and the HTTP response handler. With FLAG_CONFIRM set, start builds a screen
 * with accept, decline and tariffs commands. Accept calls doRequest, which posts the stored
 * number, password and item types and hands a new instance, built without FLAG_CONFIRM, to the
 * HTTP client. When that instance's start runs, it checks the decoded response for a marker and
 * moves on to the main menu or media selection. The flags and itemTypes are static, so every
 * instance and ServerResponseForm read and write the same values.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ProfileOperationForm extends ActionForm {

	private MenuScreen form;

	private MenuScreen alertForm;

	private CommandMenu menu;

	private Command acceptCommand;

	private Command declineCommand;

	private Command tariffsCommand;

	/**
	 * The FLAG_ constants are single bits (1, 2, 4, 8) combined into the shared flags mask.
	 */
	public static int FLAG_ITEM_TYPES = 1;

	public static int FLAG_NEW_NUMBER = 2;

	public static int FLAG_CONFIRM = 4;

	public static int FLAG_REQUEST_SENT = 8;

	/**
	 * Starts as 1 | 4 = 5, so a form created before any constructor call shows the confirmation
	 * screen.
	 */
	public static int flags = FLAG_ITEM_TYPES | FLAG_CONFIRM;

    public static int itemTypes = 0;

    /**
     * Overwrites the static fields, so creating any instance changes what all other instances and
     * ServerResponseForm see.
     */
    public ProfileOperationForm(int flags, int itemTypes) {
		ProfileOperationForm.flags = flags;
        ProfileOperationForm.itemTypes = itemTypes;
	}

	public final void start(Object item) {
		try {
			if ((flags & ProfileOperationForm.FLAG_CONFIRM) == ProfileOperationForm.FLAG_CONFIRM) {
				// Display confirmation form
				form = new MenuScreen(this);
				form.setHeader(AppState.logo, AppState.strings.lookup("0"));
				form.setSubTitle(AppState.strings.lookup("3"));
				form.addText(AppState.strings.lookup("58"), false);

				buildMenu();
				this.show();
				AppState.currentScreen = this;
			} else {
				HttpClient http = AppState.http;
				String response;
				try {
					// The body is cleared right after decoding so the buffer is not kept in the
					// shared client.
					response = TextUtils.decodeUtf8(http.responseBody);
					http.responseBody = null;
				} catch (Exception ex) {
					TextUtils.log("UTF-8 error: " + ex);
					throw ex;
				}
				// A missing marker, like a decoding failure, ends in the outer catch, which shows
				// the default error alert.
				if (response.indexOf("#WL_VALID_RESPONSE#") == -1) {
					throw new Exception("Invalid response: " + response);
				}
				if (TextUtils.hasFlag(ProfileOperationForm.flags, ProfileOperationForm.FLAG_ITEM_TYPES)) {
                    AppState.settings.set("ITEM_TYPES", "" + ProfileOperationForm.itemTypes);
                    AppState.settings.save();
					new MainMenu().start(null);
				} else {
					// Without FLAG_ITEM_TYPES, a successful response sets the service level to 2
					// before opening media selection.
					AppState.serviceLevel = 2;
					new MediaSelectForm(0).start(null);
				}
				this.release();
			}
		} catch (Exception ex) {
			this.showMessage(null);
		}
	}

	public final void release() {
		form = null;
		alertForm = null;
		// Remove suff; no longer needed
		acceptCommand = declineCommand = tariffsCommand = null;
	}

	/**
	 * A null message picks the text by flag, using string 52 when FLAG_NEW_NUMBER is set and 28
	 * otherwise; the method always returns true.
	 */
	public final boolean showMessage(String msg) {

		// Display the error form wrapping the given string
		this.showAlert(msg != null ? msg : AppState.strings
				.lookup(TextUtils.hasFlag(flags, FLAG_NEW_NUMBER) ? "52" : "28"));
		return true;
	}

	public final void doRequest() {

		try {
			HttpClient http = AppState.http;
			try {
				AppState.popup = new PopupDialog();
				// The popup opened here is stopped in onCommand's catch if the request setup
				// fails.
				AppState.popup.showCanvas(null, AppState.strings
						.lookup(TextUtils.hasFlag(flags, FLAG_ITEM_TYPES) ? "74" : "53"));
				http.setParamNames(new String[] { "mobile", "password",
						"cmdID", "bpm" });
				http.setParams(new String[] { AppState.settings.get("NUMBER"),
						AppState.settings.get("PASSWORD"), "2", "" + ProfileOperationForm.itemTypes });
				// FLAG_CONFIRM is dropped so the callback instance takes the response branch of
				// start; for example flags 5 (ITEM_TYPES|CONFIRM) become 8 | 1 | 0 = 9.
				flags = FLAG_REQUEST_SENT | (flags & FLAG_ITEM_TYPES) | (flags & FLAG_NEW_NUMBER);
				http.doRequest(SiteConstants.siteDir + "/command.ashx",
						new ProfileOperationForm(flags, ProfileOperationForm.itemTypes), true, true);
			} catch (Exception ex) {
				// Any setup failure is rewrapped with a method prefix before being rethrown
				// unchecked below.
				throw new IOException("ProfileOp.doRequest(): " + ex);
			}
		} catch (Throwable thrown) {
			// Pass the checked exception on without declaring it
			throw sneakyThrow(thrown);
		}

	}

	public final void show() {
		if (form != null) {
			this.form.onDisplayChanged(this);
			AppState.display.setCurrent(form);
		} else {
			TextUtils.log("ProfileOp.FormEx not iniatilized");
			new MainMenu().start(null);
		}
	}

	public final boolean isBusy() {
		return false;
	}

	public final CommandMenu buildMenu() {
		acceptCommand = new Command(AppState.strings.lookup("48"), Command.SCREEN,
				1);
		declineCommand = new Command(AppState.strings.lookup("49"), Command.SCREEN,
				2);
		tariffsCommand = new Command(AppState.strings.lookup("59"), Command.SCREEN,
				3);

		menu = new CommandMenu(this, form);
		menu.addCommand(acceptCommand);
		menu.addCommand(declineCommand);
		menu.addCommand(tariffsCommand);
		// Accept's label goes on the soft key whose rightAltCommand onCommand re-dispatches as
		// acceptCommand.
		menu.setSoftKeys("", null, acceptCommand.getLabel(), false);

		return menu;
	}

	public final void onCommand(Command cmd, Displayable source) {
		if (cmd == null)
			return;
		try {
			// The left soft key opens the menu holding all three commands.
			if (cmd == leftAltCommand) {
				menu.showMenu();
				return;
			}
			if (cmd == rightAltCommand) {
				this.onCommand(acceptCommand, source);
				return;
			}

			if (cmd == declineCommand) {
				new MainMenu().start(null);
				this.release();
			} else if (cmd == acceptCommand) {
				doRequest();
			} else if (cmd == tariffsCommand) {
				new GetPageCmd(1, 1).start(null);
			} else if (alertForm != null
					&& this.getShownFormId() == alertForm.hashCode()) {
				if (TextUtils.hasFlag(flags, FLAG_ITEM_TYPES)) {
					new BackupOp().start(null);
				} else {
					// FLAG_CONFIRM is restored so the new form asks again; for example flags 10
					// (REQUEST_SENT|NEW_NUMBER) become 4 | 0 | 2 = 6.
					flags = FLAG_CONFIRM | (flags & FLAG_ITEM_TYPES) | (flags & FLAG_NEW_NUMBER);
					new ProfileOperationForm(flags, ProfileOperationForm.itemTypes).start(null);
				}
				this.release();
			}
		} catch (Exception ex) {
			// Errors here are logged, the progress popup is closed and the error alert is shown.
			TextUtils.log("ProfileOp.commandAction(): " + ex);
			if (AppState.popup != null) AppState.popup.stop();
			this.showMessage(null);
		}

	}

	private void showAlert(String message) {
		try {
			alertForm = new MenuScreen(
                    this,
					AppState.display.getCurrent(),
					TextUtils
							.loadIcon("/icons/errb.png"),
					message,
					"",
					AppState.strings.lookupShort("8")
					);
			alertForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			// The subtitle depends on FLAG_ITEM_TYPES, showing string 5 when set and string 3
			// otherwise.
			alertForm.setSubTitle(AppState.strings
							.lookup(TextUtils.hasFlag(flags, FLAG_ITEM_TYPES) ? "5"
									: "3"));
			alertForm.onDisplayChanged(alertForm);
			AppState.display.setCurrent(alertForm);
		} catch (Exception ex) {
			alertForm = null;
		}
	}

	/**
	 * The generic cast is erased, so the throwable propagates unchanged with no checked
	 * declaration; the RuntimeException return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

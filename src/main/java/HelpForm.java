import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class HelpForm extends ActionForm {

	private MenuScreen errorScreen;

	private String topic = "";

	public HelpForm(final String topic) {
		this.topic = topic;
	}

	public final void release() {
		errorScreen = null;
	}

	public final void start(Object in) {

		try {

			// The popup is shown before the request so it is visible while the help text loads.
			AppState.popup = new PopupDialog();

			AppState.popup.showCanvas(null, AppState

			.strings.lookup("67"));

			HttpClient client = AppState.http;

			client.reset();

			// Names and values are appended in the same order; each value sits at the index of its
			// name.
			client.paramNames.addElement("mobile");
			client.paramNames.addElement("password");
			client.paramNames.addElement("key");
			client.paramNames.addElement("lang");

			client.paramValues.addElement(AppState.settings
					.get("NUMBER"));

			client.paramValues.addElement(AppState.settings
					.get("PASSWORD"));
			client.paramValues.addElement(topic);

			client.paramValues.addElement("" + AppState.languageId);

			client.doRequest(SiteConstants.siteDir
					+ "/help"
					+ SiteConstants.pageExt, new Help(
					topic), true, true);

		} catch (Exception e) {

			// Any failure, including the network call, leaves as an unchecked throw of an
			// IOException.
			throw sneakyThrow(new IOException("getHelp.todo() " + e));
		}
	}

	public final void show() {}

	public final boolean isBusy() {
		return false;
	}

	/**
	 * Show error screen containing given message
	 *
	 * @param message
	 *            The message to display
	 */
	public final boolean showMessage(String message) {
		buildErrorScreen(message != null ? message
				: AppState.strings.lookup("28"));
		return true;
	}

	/**
	 * Handler for commandstate changes
	 *
	 * @param cmd
	 *            The command
	 * @param disp
	 *            The Displayable that activated the event
	 */
	public final void onCommand(Command cmd, Displayable disp) {

		try {

			if (cmd == null) {
				return;
			}

			// Any non-null command while the error screen is current returns to the home screen,
			// falling back to ErrorScreen if that fails. The screen is released either way.
			if (errorScreen != null
					&& getShownFormId() == errorScreen.hashCode()) {

				try {

					AppState.currentScreen.show();
				} catch (Exception e) {

					new ErrorScreen().start(null);
				}

				release();
			}

		} catch (Exception e) {

			TextUtils.log("getHelp.commandAction(): " + e);
		}
	}

	private void buildErrorScreen(String message) {

		try {
		errorScreen = new MenuScreen(this, AppState.display.getCurrent(), TextUtils.loadIcon("/icons/errb.png"), message,
				"", AppState.strings.lookupShort("8"));
		errorScreen.setHeader(AppState.logo, AppState.strings.lookup("0"));
		errorScreen.setSubTitle(AppState.strings.lookup("10"));
		errorScreen.onDisplayChanged(this);
		AppState.display.setCurrent(errorScreen);
		} catch (Exception e) {
			errorScreen = null;
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

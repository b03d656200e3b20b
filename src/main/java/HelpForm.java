import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class HelpForm extends BaseScreen {

	private Form helpScreen;

	private String topic = "";

	public HelpForm(final String topic0) {
		this.topic = topic0;
	}

	public final void release() {
		helpScreen = null;
	}

	public final void load(Object in) {

		try {

			// The popup is shown before the request so it is visible while the help text loads.
			AppState.popup = new PopupDialog();

			AppState.popup.show((BaseScreen) null, AppState

			.messages.get("67"));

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

			client.paramValues.addElement("" + AppState.language);

			client.send(ServerConfig.baseUrl
					+ "/help"
					+ ServerConfig.urlSuffix, new Help(
					topic), true, true);

		} catch (Exception e) {

			// Any failure, including the network call, leaves as an unchecked throw of an
			// IOException.
			throw sneakyThrow(new IOException("getHelp.todo() " + e));
		}
	}

	public final void show() {}

	public final boolean hasMenu() {
		return false;
	}

	/**
	 * Show error screen containing given message
	 *
	 * @param message
	 *            The message to display
	 */
	public final boolean showError(String message) {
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
	public final void handleCommand(Command cmd, Displayable disp) {

		try {

			if (cmd == null) {
				return;
			}

			// Any non-null command while the help screen is current returns to the home screen,
			// falling back to ErrorTask if that fails. The screen is released either way.
			if (helpScreen != null
					&& currentScreenHash() == helpScreen.hashCode()) {

				try {

					AppState.home.show();
				} catch (Exception e) {

					ErrorTask task = new ErrorTask();

					task.load(null);
				}

				release();
			}

		} catch (Exception e) {

			TextUtils.log("getHelp.commandAction(): " + e);
		}
	}

	private void buildErrorScreen(String message) {

		helpScreen = Form.createMessage(this, AppState.messages
				.get("10"), message, "/icons/errb.png",
				"", AppState.strings.lookupShort("8"));
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * As a reply handler this screen interprets the server's status response; otherwise it sends the
 * check-user request.
 */
public class SplashScreen extends ActionForm {
	private boolean handlesReply = false;
	private boolean agreeOnlyReply = false;
	private boolean firstRun = false;
	private int status = 2;
	private MenuScreen warningScreen;
	private MenuScreen errorScreen;
	private static BusyCanvas progress = null;

	/**
	 * FIRST_SYNC is reset to false when handling a reply, and sendRequest later sends it as the firstTry
	 * parameter.
	 */
	public SplashScreen(boolean handlesReply, boolean agreeOnlyReply) {
		this.handlesReply = handlesReply;
		if (this.handlesReply) {
			AppState.settings.setBoolean("FIRST_SYNC", false);
		}

		this.agreeOnlyReply = agreeOnlyReply;
		this.firstRun = AppState.settings.get("FIRST_RUN").equals("1");
	}

	/**
	 * Any earlier progress canvas is hidden first, so only one is ever shown. The request is sent
	 * on a timer thread after 100 ms.
	 */
	private void scheduleRequest(boolean checkUser) {
		if (this.progress != null) {
			this.progress.hide();
			this.progress = null;
		}

		this.progress = new BusyCanvas(AppState.display);
		this.progress.show();
		new Timer().schedule(new BackupTimerTask(this, checkUser), 100L);
	}

	// Drops the media item types unless the service level is 2 (media subscription)
	private void updateItemTypes() {
		int itemTypesValue = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
		boolean mediaSubscribed = AppState.serviceLevel == 2;
		boolean hasMediaTypes = TextUtils.hasFlag(itemTypesValue, 64)
				|| TextUtils.hasFlag(itemTypesValue, 128)
				|| TextUtils.hasFlag(itemTypesValue, 256);
		if (!mediaSubscribed && hasMediaTypes) {
			// The mask keeps only the 1, 2 and 4 PIM bits. For example, 455 (1+2+4+64+128+256)
			// becomes 7, and 64 becomes 0.
			itemTypesValue = itemTypesValue & 7;
			AppState.settings.set("ITEM_TYPES",
					"" + itemTypesValue);
		}
	}

	/**
	 * The response must contain the marker. An optional "FS" part sets serverFreeSpace and is cut off,
	 * and the rest is read as key (action mode) and value (response code).
	 */
	public final void start(Object argument) {
		if (!this.handlesReply) {
			this.scheduleRequest(true);
		} else {
			try {
				String response;
				HttpClient http = AppState.http;
				try {
					response = TextUtils.decodeUtf8(http.responseBody);
					// The body is cleared only after a successful decode.
					http.responseBody = null;
				} catch (Exception e) {
					TextUtils.log("UTF-8 error: " + e);
					throw e;
				}

				int markerPos = response.indexOf("#WL_VALID_RESPONSE#");
				if (markerPos == -1) {
					throw new Exception("Invalid response: " + response);
				}

				response = response.substring(markerPos + "#WL_VALID_RESPONSE#".length());
				response = response.trim();
				int freeSpacePos;
				// Everything from the first "FS" onward is treated as the free-space part, so the
				// status must come before it.
				if ((freeSpacePos = response.indexOf("FS")) > -1) {
					AppState.serverFreeSpace = TextUtils
							.parseIntSafe(TextUtils.getValuePart(response.substring(freeSpacePos).trim()));
					response = response.substring(0, freeSpacePos).trim();
				}

				this.status = TextUtils.parseIntSafe(TextUtils.getKeyPart(response));
				AppState.serviceLevel = TextUtils.parseIntSafe(TextUtils.getValuePart(response));
				if (this.progress != null) {
					this.progress.hide();
				}

				// FIRST_RUN is cleared only for the agree-only reply whose status has none of bits
				// 128, 16 or 8.
				if (this.agreeOnlyReply && !TextUtils.hasFlag(this.status, 128)
						&& !TextUtils.hasFlag(this.status, 16)
						&& !TextUtils.hasFlag(this.status, 8)) {
					AppState.settings.setBoolean("FIRST_RUN", false);
					this.firstRun = false;
				}

				// Bit 64 clears all folder data and stores before any screen is chosen.
				if (TextUtils.hasFlag(this.status, 64)) {
					TextUtils.log("* Force first try occurred by server");
					FolderList.clearAll();
					FolderList.deleteStores();
				}

				// Bit 128 takes precedence over the other bits, and then 32 (not for the
				// agree-only reply), 4, 1, and 2. Bits 8 or 16 lead to the error screen.
				if (TextUtils.hasFlag(this.status, 128)) {
					this.showWarningScreen(TextUtils.loadIcon("/icons/wrnb.png"),
							AppState.strings.lookup("28"), "", AppState.strings.lookup("8"));
				} else if (TextUtils.hasFlag(this.status, 32) && !this.agreeOnlyReply) {
					this.showWarningScreen(TextUtils.loadIcon("/icons/wrnb.png"),
							AppState.strings.lookup("55"), AppState.strings.lookup("56"),
							AppState.strings.lookup("14"));
				} else if (TextUtils.hasFlag(this.status, 4)) {
					this.showWarningScreen(TextUtils.loadIcon("/icons/wrnb.png"),
							AppState.strings.lookup("54"), "", AppState.strings.lookup("14"));
				} else if (TextUtils.hasFlag(this.status, 1)) {
					if (!this.firstRun) {
						this.updateItemTypes();
						new MainMenu().start(null);
						this.release();
					} else {
						new GetAgreementCmd(false).start(null);
					}
				} else if (!TextUtils.hasFlag(this.status, 8)
						&& !TextUtils.hasFlag(this.status, 16)) {
					if (!TextUtils.hasFlag(this.status, 2)) {
						throw new Exception("Invalid status: " + this.status);
					}

					new GetAgreementCmd(false).start(null);
				} else {
					this.showMessage(null);
				}
			} catch (Exception e) {
				// Adding bit 16 makes the error screen offer the "57" button, whose ok starts a
				// backup run.
				this.showStatus(null, this.status | 16);
			}
		}

	}

	/**
	 * Posts credentials with cmdID 1. The reply is handled by a new reply-handling SplashScreen
	 * that is not the agree-only one. Failures are only logged.
	 */
	private void sendRequest() {
		try {
			HttpClient http = AppState.http;
			http.reset();
			http.setParamNames(new String[] { "mobile", "password", "cmdID", "firstTry" });
			http.setParams(new String[] { AppState.settings.get("NUMBER"),
					AppState.settings.get("PASSWORD"), "1", AppState.settings.get("FIRST_SYNC") });
			http.doRequest(SiteConstants.siteDir + "/command.ashx",
					new SplashScreen(true, false), true, true);
		} catch (Exception e) {
			TextUtils.log("Splash.doRequest(): " + e);
		}

	}

	private void exitApp() {
		AppState.midlet.destroyApp(false);
		AppState.midlet.notifyDestroyed();
	}

	public final void onCommand(Command command, Displayable displayable) {
		try {
			if (command == null) {
				return;
			}

			// The screen that raised the command is identified by comparing getShownFormId with the
			// screen's hashCode.
			if (this.warningScreen != null && this.getShownFormId() == this.warningScreen.hashCode()) {
				if (TextUtils.hasFlag(this.status, 32) || TextUtils.hasFlag(this.status, 128)) {
					if (command == leftCommand) {
						if (!this.firstRun && TextUtils.hasFlag(this.status, 1)) {
							this.updateItemTypes();
							new MainMenu().start(null);
							this.release();
						} else if (this.firstRun || TextUtils.hasFlag(this.status, 2)) {
							if (this.progress != null) {
								this.progress.hide();
								this.progress = null;
							}

							this.progress = new BusyCanvas(AppState.display);
							this.progress.show();
							new GetAgreementCmd(false).start(null);
						}
					} else if (command == rightCommand) {
						this.release();
						if (TextUtils.hasFlag(this.status, 128)) {
							new LoginForm().start(null);
						} else {
							this.exitApp();
						}
					}
				} else {
					// Without bit 32 or 128, any command on the warning screen exits the application.
					this.release();
					this.exitApp();
				}

				// Clearing the commands makes later presses match neither branch.
				leftCommand = null;
				rightCommand = null;
			}

			if (this.errorScreen != null && this.getShownFormId() == this.errorScreen.hashCode()) {
				if (command == leftCommand) {
					this.handlesReply = false;
					// ok on the error screen leaves reply mode and sends the request again: the
					// check-user request, or the agree-only one after the agreement.
					this.scheduleRequest(!this.agreeOnlyReply);
					leftCommand = null;
					rightCommand = null;
				} else if (command == rightCommand) {
					this.release();
					this.exitApp();
				}

				leftCommand = null;
				rightCommand = null;
			}
		} catch (Exception e) {
			TextUtils.log("Splash.commandAction(): " + e);
		}

	}

	public final void release() {
		leftCommand = null;
		rightCommand = null;
		this.warningScreen = null;
		this.errorScreen = null;
		if (this.progress != null) {
			this.progress.hide();
		}

		this.progress = null;
	}

	public final void show() {
	}

	public final boolean isBusy() {
		return false;
	}

	public final boolean showStatus(String message, int status) {
		this.status = status;
		return this.showMessage(message);
	}

	/**
	 * A null message falls back to string "52" for the agree-only reply, otherwise "28".
	 * This always returns true.
	 */
	public final boolean showMessage(String message) {
		if (message == null) {
			message = AppState.strings.lookup(this.agreeOnlyReply ? "52" : "28");
		}

		this.showErrorScreen(message);
		return true;
	}

	private void showErrorScreen(String message) {
		try {
			this.errorScreen = new MenuScreen(this, AppState.display.getCurrent(),
					TextUtils.loadIcon("/icons/errb.png"), message,
					TextUtils.hasFlag(this.status, 16) ? AppState.strings.lookup("57") : "",
					AppState.strings.lookup("14"));
			this.errorScreen.setHeader(AppState.logo, AppState.strings.lookup("0"));
			this.errorScreen.setSubTitle(" ");
			this.errorScreen.onDisplayChanged(this);
			AppState.display.setCurrent(this.errorScreen);
		} catch (Exception e) {
			// On failure the field is cleared so onCommand ignores the screen.
			this.errorScreen = null;
		}

	}

	private void showWarningScreen(Image icon, String message, String okLabel, String cancelLabel) {
		try {
			this.warningScreen = new MenuScreen(this, AppState.display.getCurrent(), icon, message, okLabel, cancelLabel);
			this.warningScreen.setHeader(AppState.logo, AppState.strings.lookup("0"));
			this.warningScreen.setSubTitle(" ");
			this.warningScreen.onDisplayChanged(this);
			AppState.display.setCurrent(this.warningScreen);
		} catch (Exception e) {
			this.warningScreen = null;
		}

	}

	static final void startRequest(SplashScreen splash) {
		splash.sendRequest();
	}
}

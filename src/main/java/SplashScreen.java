import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * On first launch this screen interprets the server's status response; otherwise it starts a
 * backup run.
 */
public class SplashScreen extends ActionForm {
	private boolean isFirstLaunch = false;
	private boolean hasFirstRunFlag = false;
	private boolean isFirstActualRun = false;
	private int actionMode = 2;
	private MenuScreen warningScreen;
	private MenuScreen errorScreen;
	private static ProgressCanvas2 progress = null;

	/**
	 * FIRST_SYNC is reset to false on first launch, and sendRequest later sends it as the firstTry
	 * parameter.
	 */
	public SplashScreen(boolean firstLaunch, boolean hasFirstRun) {
		this.isFirstLaunch = firstLaunch;
		if (this.isFirstLaunch) {
			AppState.settings.setBoolean("FIRST_SYNC", false);
		}

		this.hasFirstRunFlag = hasFirstRun;
		this.isFirstActualRun = AppState.settings.get("FIRST_RUN").equals("1");
	}

	/**
	 * Any earlier progress canvas is hidden first, so only one is ever shown. The backup task runs
	 * on a timer thread after 100 ms.
	 */
	private void scheduleBackup(boolean doBackup) {
		if (this.progress != null) {
			this.progress.hide();
			this.progress = null;
		}

		this.progress = new ProgressCanvas2(AppState.display);
		this.progress.show();
		BackupTimerTask task = new BackupTimerTask(this, doBackup);
		(new Timer()).schedule(task, 100L);
	}

	// Drops the media item types unless the server reported activation code 2
	private void updateItemTypes() {
		int itemTypesValue = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
		boolean isActivationCmd = AppState.serviceLevel == 2;
		boolean itemTypeValid = TextUtils.hasFlag(itemTypesValue, 64)
				|| TextUtils.hasFlag(itemTypesValue, 128)
				|| TextUtils.hasFlag(itemTypesValue, 256);
		if (!isActivationCmd && itemTypeValid) {
			// The mask keeps only the 1, 2 and 4 PIM bits. For example, 455 (1+2+4+64+128+256)
			// becomes 7, and 64 becomes 0.
			itemTypesValue = itemTypesValue & 7;
			AppState.settings.set("ITEM_TYPES",
					new StringBuffer().append("").append(itemTypesValue).toString());
		}
	}

	/**
	 * The response must contain the marker. An optional "FS" part sets serverFreeSpace and is cut off,
	 * and the rest is read as key (action mode) and value (response code).
	 */
	public final void start(Object argument) {
		if (!this.isFirstLaunch) {
			this.scheduleBackup(true);
		} else {
			try {
				String response;
				HttpClient httpDialog = AppState.http;
				try {
					response = TextUtils.decodeUtf8(httpDialog.responseBody);
					// The body is cleared only after a successful decode.
					httpDialog.responseBody = null;
				} catch (Exception e) {
					TextUtils.log(new StringBuffer().append("UTF-8 error: ").append(e).toString());
					throw e;
				}

				int markerPos = response.indexOf("#WL_VALID_RESPONSE#");
				if (markerPos == -1) {
					throw new Exception(new StringBuffer().append("Invalid response: ").append(response).toString());
				}

				response = response.substring(markerPos + "#WL_VALID_RESPONSE#".length());
				response = response.trim();
				int fileCountPos;
				// Everything from the first "FS" onward is treated as the file-count part, so the
				// status must come before it.
				if ((fileCountPos = response.indexOf("FS")) > -1) {
					AppState.serverFreeSpace = TextUtils
							.parseIntSafe(TextUtils.getValuePart(response.substring(fileCountPos).trim()));
					response = response.substring(0, fileCountPos).trim();
				}

				this.actionMode = TextUtils.parseIntSafe(TextUtils.getKeyPart(response));
				AppState.serviceLevel = TextUtils.parseIntSafe(TextUtils.getValuePart(response));
				if (this.progress != null) {
					this.progress.hide();
				}

				// FIRST_RUN is cleared only for a first-run request whose mode has none of bits
				// 128, 16 or 8.
				if (this.hasFirstRunFlag && !TextUtils.hasFlag(this.actionMode, 128)
						&& !TextUtils.hasFlag(this.actionMode, 16)
						&& !TextUtils.hasFlag(this.actionMode, 8)) {
					AppState.settings.setBoolean("FIRST_RUN", false);
					this.isFirstActualRun = false;
				}

				// Bit 64 clears all folder data and stores before any screen is chosen.
				if (TextUtils.hasFlag(this.actionMode, 64)) {
					TextUtils.log("* Force first try occurred by server");
					FolderList.clearAll();
					FolderList.deleteStores();
				}

				// Bit 128 takes precedence over the other bits, and then 32 (only without the
				// first-run flag), 4, 1, and 2. Bits 8 or 16 lead to the error screen.
				if (TextUtils.hasFlag(this.actionMode, 128)) {
					this.showWarningScreen(TextUtils.loadIcon("/icons/wrnb.png"),
							AppState.strings.lookup("28"), "", AppState.strings.lookup("8"));
				} else if (TextUtils.hasFlag(this.actionMode, 32) && !this.hasFirstRunFlag) {
					this.showWarningScreen(TextUtils.loadIcon("/icons/wrnb.png"),
							AppState.strings.lookup("55"), AppState.strings.lookup("56"),
							AppState.strings.lookup("14"));
				} else if (TextUtils.hasFlag(this.actionMode, 4)) {
					this.showWarningScreen(TextUtils.loadIcon("/icons/wrnb.png"),
							AppState.strings.lookup("54"), "", AppState.strings.lookup("14"));
				} else if (TextUtils.hasFlag(this.actionMode, 1)) {
					if (!this.isFirstActualRun) {
						this.updateItemTypes();
						(new MainMenu()).start((Object) null);
						this.release();
					} else {
						(new GetAgreementCmd(false)).start((Object) null);
					}
				} else if (!TextUtils.hasFlag(this.actionMode, 8)
						&& !TextUtils.hasFlag(this.actionMode, 16)) {
					if (!TextUtils.hasFlag(this.actionMode, 2)) {
						throw new Exception(new StringBuffer().append("Invalid status: ").append(this.actionMode).toString());
					}

					(new GetAgreementCmd(false)).start((Object) null);
				} else {
					this.showMessage((String) null);
				}
			} catch (Exception e) {
				// Adding bit 16 makes the error screen offer the "57" button, whose ok starts a
				// backup run.
				this.showStatus((String) null, this.actionMode | 16);
			}
		}

	}

	/**
	 * Posts credentials with cmdID 1. The reply is handled by a new first-launch SplashScreen
	 * without the first-run flag. Failures are only logged.
	 */
	private void sendRequest() {
		try {
			HttpClient httpDialog = AppState.http;
			httpDialog.reset();
			httpDialog.setParamNames(new String[] { "mobile", "password", "cmdID", "firstTry" });
			httpDialog.setParams(new String[] { AppState.settings.get("NUMBER"),
					AppState.settings.get("PASSWORD"), "1", AppState.settings.get("FIRST_SYNC") });
			httpDialog.doRequest2(new StringBuffer().append(SiteConstants.siteDir).append("/command.ashx").toString(),
					new SplashScreen(true, false), true, true);
		} catch (Exception e) {
			TextUtils.log(new StringBuffer().append("Splash.doRequest(): ").append(e).toString());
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
				if (TextUtils.hasFlag(this.actionMode, 32) || TextUtils.hasFlag(this.actionMode, 128)) {
					if (command == leftCommand) {
						if (!this.isFirstActualRun && TextUtils.hasFlag(this.actionMode, 1)) {
							this.updateItemTypes();
							(new MainMenu()).start((Object) null);
							this.release();
						} else if (this.isFirstActualRun || TextUtils.hasFlag(this.actionMode, 2)) {
							if (this.progress != null) {
								this.progress.hide();
								this.progress = null;
							}

							this.progress = new ProgressCanvas2(AppState.display);
							this.progress.show();
							(new GetAgreementCmd(false)).start((Object) null);
						}
					} else if (command == rightCommand) {
						this.release();
						if (TextUtils.hasFlag(this.actionMode, 128)) {
							(new LoginForm()).start((Object) null);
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
					this.isFirstLaunch = false;
					// ok on the error screen leaves first-launch mode and starts the backup run,
					// passing true only when there is no first-run flag.
					this.scheduleBackup(!this.hasFirstRunFlag);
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
			TextUtils.log(new StringBuffer().append("Splash.commandAction(): ").append(e).toString());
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

	public final boolean showStatus(String message, int mode) {
		this.actionMode = mode;
		return this.showMessage(message);
	}

	/**
	 * A null message falls back to string "52" when the first-run flag is set, otherwise "28".
	 * This always returns true.
	 */
	public final boolean showMessage(String message) {
		if (message == null) {
			message = AppState.strings.lookup(this.hasFirstRunFlag ? "52" : "28");
		}

		this.showErrorScreen(message);
		return true;
	}

	private void showErrorScreen(String message) {
		try {
			this.errorScreen = new MenuScreen(this, AppState.display.getCurrent(),
					TextUtils.loadIcon("/icons/errb.png"), message,
					TextUtils.hasFlag(this.actionMode, 16) ? AppState.strings.lookup("57") : "",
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

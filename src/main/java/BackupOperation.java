/*
 * Shows a checkbox menu of item types and, on OK, sends the checked types as bit flags through
 * ProfileOperationForm. start works in a fixed order: it seeds the boxes from the ITEM_TYPES
 * setting, then buildMenu sets up the soft keys, then show displays the screen. The image, audio
 * and video boxes are added only when AppState.serviceLevel is 2. onCommand handles the commands
 * from buildMenu and the inherited alternate commands, and release drops the screen references
 * once the main menu takes over.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Menu screen where the user picks which item types to back up, then saves them on the server.
 */
public class BackupOperation extends ActionForm {
	private MenuScreen errorForm;
	private MenuScreen menuForm;
	private CommandMenu commandMenu;
	private ItemGroup itemGroup;
	/**
	 * Positions returned by addCheckbox. Each stays -1 when its box is never added, yet onCommand
	 * still passes it to getState.
	 */
	private int contactsIndex;
	private int calendarIndex;
	private int imagesIndex;
	private int audioIndex;
	private int videoIndex;
	private Command okCommand;
	private Command mainMenuCommand;

	public BackupOperation() {
		contactsIndex = -1;
		calendarIndex = -1;
		imagesIndex = -1;
		audioIndex = -1;
		videoIndex = -1;
	}

	public final void release() {
		itemGroup = null;
		okCommand = null;
		mainMenuCommand = null;
		commandMenu = null;
		errorForm = null;
		if (menuForm != null) {
			menuForm.stopScrolling();
		}
		menuForm = null;
	}

	public final boolean showMessage(String message) {
		return false;
	}

	public final boolean isBusy() {
		return false;
	}

	public final void start(Object parameter) {
		try {
			menuForm = new MenuScreen(this);
			menuForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			menuForm.setSubTitle(AppState.strings.lookup("45"));
			int itemTypes = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
			itemGroup = new ItemGroup(1);
			// The contacts box always starts in state 2, whatever the setting says, and the OK
			// handler sets flag 1 without reading this box.
			contactsIndex = itemGroup.addCheckbox(AppState.strings.lookup("40"), 2, MenuScreen.themeGradient);
			calendarIndex = itemGroup.addCheckbox(AppState.strings.lookup("41"), TextUtils.hasFlag(itemTypes, 2) ? 1 : 0,
					MenuScreen.themeGradient);
			if (AppState.serviceLevel == 2) {
				imagesIndex = itemGroup.addCheckbox(AppState.strings.lookup("42"), TextUtils.hasFlag(itemTypes, 64) ? 1 : 0,
						MenuScreen.themeGradient);
				audioIndex = itemGroup.addCheckbox(AppState.strings.lookup("43"), TextUtils.hasFlag(itemTypes, 128) ? 1 : 0,
						MenuScreen.themeGradient);
				videoIndex = itemGroup.addCheckbox(AppState.strings.lookup("44"), TextUtils.hasFlag(itemTypes, 256) ? 1 : 0,
						MenuScreen.themeGradient);
			}
			for (int j = 0; j < itemGroup.items.size(); j++) {
				((MenuItem) itemGroup.items.elementAt(j)).selectable = true;
			}

			menuForm.addGroup(itemGroup);
			buildMenu();
			show();
			AppState.currentScreen = this;
		} catch (Exception exception) {
			// Any failure is wrapped in an IOException with this prefix and thrown unchecked
			// through rethrow.
			throw rethrow(new IOException("BackupOp.todo(): " + exception));
		}
	}

	public final CommandMenu buildMenu() {
		menuCommand = new Command(AppState.strings.lookupShort("7"), Command.OK, 0);
		okCommand = new Command(AppState.strings.lookupShort("36"), Command.SCREEN, 0);
		mainMenuCommand = new Command(AppState.strings.lookupShort("8"), Command.SCREEN, 1);
		commandMenu = new CommandMenu(this, menuForm);
		commandMenu.setSoftKeys(okCommand.getLabel(), null, mainMenuCommand.getLabel(), false);
		return commandMenu;
	}

	public final void show() {
		if (menuForm != null) {
			AppState.display.setCurrent(menuForm);
			menuForm.onDisplayChanged(this);
		} else {
			TextUtils.log("BackupOp.FormEx not iniatilized");
			new MainMenu().start(null);
		}
	}

	public final void onCommand(Command command, Displayable displayable) {
		try {
			if (command == null) {
				return;
			}
			if (command == menuCommand) {
				menuForm.selectGroupItem(menuForm.getSelectedIndex());
				menuForm.repaint();
			} else if (command == mainMenuCommand || command == rightAltCommand) {
				new MainMenu().start(null);
				// The main menu is started before release clears this screen's fields.
				release();
			} else if (command == okCommand || command == leftAltCommand) {
				// Item type flags of the checked entries
				int itemTypes = 1;
				// Calendar adds 6, which sets two bits, but start reads only bit 2 back. For
				// example, calendar and video checked gives 1 | 6 | 0x100 = 263.
				itemTypes |= itemGroup.getState(calendarIndex) != 1 ? 0 : 6;
				itemTypes |= itemGroup.getState(imagesIndex) != 1 ? 0 : 0x40;
				itemTypes |= itemGroup.getState(audioIndex) != 1 ? 0 : 0x80;
				itemTypes |= itemGroup.getState(videoIndex) != 1 ? 0 : 0x100;
				new ProfileOperationForm(ProfileOperationForm.FLAG_ITEM_TYPES, itemTypes).doRequest();
			} else if (errorForm != null && getShownFormId() == errorForm.hashCode()) {
				AppState.display.setCurrent(menuForm);
			}
		} catch (Exception exception) {
			showError(this);
		}
	}

	private void showError(HandsetCanvas canvas) {
		try {
			// The error screen points back to whatever is displayed now. If building it fails,
			// errorForm is reset to null so the last branch of onCommand cannot match.
			errorForm = new MenuScreen(canvas, AppState.display.getCurrent(), TextUtils.loadIcon("/icons/errb.png"),
					AppState.strings.lookup("37"), "", AppState.strings.lookupShort("8"));
			errorForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			errorForm.setSubTitle(AppState.strings.lookup("45"));
			errorForm.onDisplayChanged(errorForm);
			AppState.display.setCurrent(errorForm);
		} catch (Exception exception) {
			TextUtils.log("BackupOp.doAlert(): " + exception);
			errorForm = null;
		}
	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the checked exception escapes. The method never
		// returns; its RuntimeException return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}

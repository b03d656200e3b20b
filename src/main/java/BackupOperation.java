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
	private int firstIndex;
	private int secondIndex;
	private int thirdIndex;
	private int fourthIndex;
	private int fifthIndex;
	private Command okCommand;
	private Command backCommand2;

	public BackupOperation() {
		firstIndex = -1;
		secondIndex = -1;
		thirdIndex = -1;
		fourthIndex = -1;
		fifthIndex = -1;
	}

	public final void release() {
		itemGroup = null;
		okCommand = null;
		backCommand2 = null;
		commandMenu = null;
		errorForm = null;
		if (menuForm != null) {
			menuForm.stopScrolling();
		}
		menuForm = null;
	}

	public final boolean showMessage(String s) {
		return false;
	}

	public final boolean isBusy() {
		return false;
	}

	public final void start(Object obj) {
		try {
			menuForm = new MenuScreen(this);
			menuForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			menuForm.setSubTitle(AppState.strings.lookup("45"));
			// ITEM_TYPES holds saved bit flags; bits 2, 64, 128 and 256 preset the matching check
			// boxes.
			int i = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
			itemGroup = new ItemGroup(1);
			// This entry gets state 2, never 1, and the OK handler never reads it; its bit 1 is
			// always set instead.
			firstIndex = itemGroup.addCheckbox(AppState.strings.lookup("40"), 2, MenuScreen.themeGradient);
			secondIndex = itemGroup.addCheckbox(AppState.strings.lookup("41"), TextUtils.hasFlag(i, 2) ? 1 : 0,
					MenuScreen.themeGradient);
			// The last three entries exist only at service level 2; otherwise their indices stay
			// -1.
			if (AppState.serviceLevel == 2) {
				thirdIndex = itemGroup.addCheckbox(AppState.strings.lookup("42"), TextUtils.hasFlag(i, 64) ? 1 : 0,
						MenuScreen.themeGradient);
				fourthIndex = itemGroup.addCheckbox(AppState.strings.lookup("43"), TextUtils.hasFlag(i, 128) ? 1 : 0,
						MenuScreen.themeGradient);
				fifthIndex = itemGroup.addCheckbox(AppState.strings.lookup("44"), TextUtils.hasFlag(i, 256) ? 1 : 0,
						MenuScreen.themeGradient);
			}
			for (int j = 0; j < itemGroup.items.size(); j++) {
				((MenuItem) itemGroup.items.elementAt(j)).selectable = true;
			}

			menuForm.addGroup(itemGroup);
			buildUi();
			show();
			AppState.currentScreen = this;
		} catch (Exception exception) {
			throw rethrow(new IOException("BackupOp.todo(): " + exception));
		}
	}

	public final CommandMenu buildUi() {
		// Command type 4 is OK and type 1 is SCREEN; priority 0 puts OK before back.
		menuCommand = new Command(AppState.strings.lookupShort("7"), 4, 0);
		okCommand = new Command(AppState.strings.lookupShort("36"), 1, 0);
		backCommand2 = new Command(AppState.strings.lookupShort("8"), 1, 1);
		commandMenu = new CommandMenu(this, menuForm);
		commandMenu.setSoftKeys(okCommand.getLabel(), null, backCommand2.getLabel(), false);
		return commandMenu;
	}

	public final void show() {
		if (menuForm != null) {
			AppState.display.setCurrent(menuForm);
			menuForm.onDisplayChanged(this);
		} else {
			TextUtils.log("BackupOp.FormEx not iniatilized");
			(new MainMenu()).start(null);
		}
	}

	public final void onCommand(Command command, Displayable displayable) {
		try {
			if (command == null) {
				return;
			}
			if (command == menuCommand) {
				menuForm.selectGroupItem(menuForm.getSelectedIndex2());
				menuForm.repaint();
			} else if (command == backCommand2 || command == rightAltCommand) {
				(new MainMenu()).start(null);
				// release runs after MainMenu has started, so this screen's fields are dropped
				// once it is replaced.
				release();
			} else if (command == okCommand || command == leftAltCommand) {
				// Item type flags of the checked entries
				int i = 1;
				// The second entry adds 6, though its check box is preset from flag 2 alone.
				// Example: second and fourth checked gives 1 | 6 | 0x80 = 0x87 (135).
				i |= itemGroup.getState(secondIndex) != 1 ? 0 : 6;
				i |= itemGroup.getState(thirdIndex) != 1 ? 0 : 0x40;
				i |= itemGroup.getState(fourthIndex) != 1 ? 0 : 0x80;
				i |= itemGroup.getState(fifthIndex) != 1 ? 0 : 0x100;
				(new ProfileOperationForm(ProfileOperationForm.FLAG_ITEM_TYPES, i)).doRequest();
			} else if (errorForm != null && getShownFormId() == errorForm.hashCode()) {
				AppState.display.setCurrent(menuForm);
			}
		} catch (Exception exception) {
			// Any failure while handling a command shows the error form instead of propagating.
			showError(this);
		}
	}

	private void showError(HandsetCanvas canvas) {
		try {
			errorForm = new MenuScreen(canvas, AppState.display.getCurrent(), TextUtils.loadIcon("/icons/errb.png"),
					AppState.strings.lookup("37"), "", AppState.strings.lookupShort("8"));
			errorForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			errorForm.setSubTitle(AppState.strings.lookup("45"));
			errorForm.onDisplayChanged(errorForm);
			AppState.display.setCurrent(errorForm);
		} catch (Exception exception) {
			TextUtils.log("BackupOp.doAlert(): " + exception);
			// Cleared so later commands are not routed to a half-built error form.
			errorForm = null;
		}
	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

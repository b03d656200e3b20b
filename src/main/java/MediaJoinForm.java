/*
 * Builds and runs a media join screen. start creates the main MenuScreen with a header, a subtitle
 * and a body text, then buildList adds accept, decline and tariffs commands to a CommandMenu, then
 * the screen is shown and registered as AppState.currentScreen. onCommand routes the commands:
 * accept sends a ProfileOperationForm request, tariffs starts a GetPageCmd, and decline returns to
 * the main menu and releases the form. Errors are shown in an alert MenuScreen that replaces the
 * current displayable, and dismissing that alert calls show to bring back the main form.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class MediaJoinForm extends ActionForm {

	/** Main displayable for the VF. */
	private MenuScreen mainForm;
	/** Displayable to show the Alert's detaild information. */
	private MenuScreen alertForm;
	/** List screen holding the form's commands. */
	private CommandMenu commandMenu;

	/** Command instances */
	private Command acceptCommand;
	private Command declineCommand;
	private Command tariffsCommand;
	
	/**
	 * Any failure while building shows the default error alert (string 52) through
	 * showMessage(null).
	 */
	public final void start(final Object arg) {
        try {
			// Create VF
			this.mainForm = new MenuScreen(this);
			this.mainForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			this.mainForm.setSubTitle(AppState.strings.lookup("3"));
			this.mainForm.addText(AppState.strings.lookup("58"), false);
			buildList();
		    show();

            // Set instance
		    AppState.currentScreen = this;
		}
		catch (final Exception error) {
			this.showMessage(null);
		}
	}

	public final void release() {
		this.mainForm = null;
		this.alertForm = null;
		this.acceptCommand = null;
        this.declineCommand = null;
        this.tariffsCommand = null;
   }


	/**
	 * A null message is replaced by string 52, and the method returns true in every case.
	 */
	public final boolean showMessage(final String message) {
		showAlert(message != null ? message : AppState.strings.lookup("52"));
		return true;
	}


	/**
	 * If the form is missing, e.g. after release, the main menu opens instead.
	 */
	public final void show() {
	    if (mainForm != null) {
	        mainForm.onDisplayChanged(this);
	        AppState.display.setCurrent(mainForm);
	    }
	    else {
	        TextUtils.log("JoinMedia.FormEx not iniatilized");
	        new MainMenuScreen().start(null);
	    }
	}

	public final boolean isBusy() {
		return false;
	}
	
	
	/**
	 * Must run after mainForm is assigned, because the CommandMenu is built on it. The priorities
	 * 1, 2 and 3 keep accept, decline and tariffs in that order.
	 */
	public final CommandMenu buildList() {
        acceptCommand = new Command(AppState.strings.lookup("48"), Command.SCREEN, 1); 
        declineCommand = new Command(AppState.strings.lookup("49"), Command.SCREEN, 2);
        tariffsCommand = new Command(AppState.strings.lookup("59"), Command.SCREEN, 3);
		commandMenu = new CommandMenu(this, mainForm);
		// Add tools
		commandMenu.addCommand(acceptCommand);
		commandMenu.addCommand(declineCommand);
		commandMenu.addCommand(tariffsCommand);
		// The accept label is passed as a soft-key label, which matches onCommand routing
		// rightAltCommand to accept.
		commandMenu.setSoftKeys("", null, acceptCommand.getLabel(), false);
		return commandMenu;
	}

	public final void onCommand(final Command c, final Displayable s) {
		if (c == null) return;
		try {
			// rightAltCommand behaves exactly like acceptCommand. An alert is dismissed by matching its
			// hash against the command source.
			if (c == leftAltCommand) {
                commandMenu.showMenu();
			}
            else if (c == rightAltCommand) {
                onCommand(acceptCommand, s);
            }
            else if (c == declineCommand) {
                new MainMenuScreen().start(null);
                // Runs after the main menu has started. Clearing mainForm means a later show on
                // this object opens the main menu instead of this form.
                release();
            }
            else if (c == acceptCommand) {
                // The ITEM_TYPES setting is parsed as an int and bits 0x40, 0x80 and 0x100 are
                // ORed in. For example, a setting of "1" gives 0x1C1.
                new ProfileOperationForm(0, TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES")) | 0x40 | 0x80 | 0x100).doRequest();
            }
            else if (c == tariffsCommand) {
                new GetPageCmd(1, 1).start(null);
            }	        
            else if (alertForm != null && getShownFormId() == alertForm.hashCode()) {
				show();
			}	
		}
		catch (final Exception error) {
			TextUtils.log("JoinMedia.commandAction(): " + error);
		}
	}

	private void showAlert(final String text) {
		try {
		alertForm = new MenuScreen(this, AppState.display.getCurrent(), TextUtils.loadIcon("/icons/errb.png"),
				text, 
				"", AppState.strings.lookupShort("8"));
		alertForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
		alertForm.setSubTitle(AppState.strings.lookup("3"));
		AppState.display.setCurrent(alertForm);
		} catch (IOException e) {
			// When the icon cannot be loaded, no alert is shown and alertForm stays null, so the
			// dismiss branch in onCommand cannot match.
			alertForm = null;
		}
	}

}

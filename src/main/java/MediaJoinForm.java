import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Offers three commands from a list screen; errors are shown in an alert form.
 */
public class MediaJoinForm extends DownloadListener {

	/** Main displayable for the VF. */
	private FormEx mainForm;
	/** Displayable to show the Alert's detaild information. */
	private FormEx alertForm;
	/** List screen holding the form's commands. */
	private ListScreen listForm;

	/** Command instances */
	private Command firstCommand;
	private Command secondCommand;
	private Command thirdCommand;
	
	/**
	 * Any failure while building shows the default error alert (string 52) through
	 * acceptInput(null).
	 */
	public final void initialize(final Object arg) {
        try {
			// Create VF
			this.mainForm = new FormEx(this);
			this.mainForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			this.mainForm.setTitle(AppState.strings.lookup("3"));
			this.mainForm.addText(AppState.strings.lookup("58"), false);
			buildList();
		    showForm();

            // Set instance
		    AppState.activeListener = this;
		}
		catch (final Exception error) {
			this.acceptInput(null);
		}
	}

	public final void clearFields() {
		this.mainForm = null;
		this.alertForm = null;
		this.firstCommand = null;
        this.secondCommand = null;
        this.thirdCommand = null;
   }


	/**
	 * Always returns true; a null message becomes string 52.
	 */
	public final boolean acceptInput(final String message) {
		showAlert(message != null ? message : AppState.strings.lookup("52"));
		return true;
	}


	/**
	 * If the form is missing, e.g. after clearFields, the main menu opens instead.
	 */
	public final void showForm() {
	    if (mainForm != null) {
	        mainForm.setListener(this);
	        AppState.display.setCurrent(mainForm);
	    }
	    else {
	        TextUtils.log("JoinMedia.FormEx not iniatilized");
	        new MainMenuScreen().start((Object) null);
	    }
	}

	public final boolean isModified() {
		return false;
	}
	
	
	public final ListScreen buildList() {
        firstCommand = new Command(AppState.strings.lookup("48"), Command.SCREEN, 1); 
        secondCommand = new Command(AppState.strings.lookup("49"), Command.SCREEN, 2);
        thirdCommand = new Command(AppState.strings.lookup("59"), Command.SCREEN, 3);
		listForm = new ListScreen(this, mainForm);
		// Add tools
		listForm.addCommand(firstCommand);
		listForm.addCommand(secondCommand);
		listForm.addCommand(thirdCommand);
		listForm.setItem("", null, firstCommand.getLabel(), false);
		return listForm;
	}

	public final void onCommand(final Command c, final Displayable s) {
		if (c == null) return;
		try {
			// listCommand behaves exactly like firstCommand. An alert is dismissed by matching its
			// hash against the command source.
			if (c == selectCommand) {
                listForm.show();
			}
            else if (c == listCommand) {
                onCommand(firstCommand, s);
            }
            else if (c == secondCommand) {
                new MainMenuScreen().start((Object) null);
                // References are dropped only after the main menu has started.
                clearFields();
            }
            else if (c == firstCommand) {
                // Adds bits 0x40, 0x80 and 0x100 to the configured item types.
                new ItemBrowser(Storage.root, TextUtils.parseIntSafe(AppState.settings.getString("ITEM_TYPES")) | 0x40 | 0x80 | 0x100, 0L).start((Object) null);
            }
            else if (c == thirdCommand) {
                new FileBrowser(1, 1).start((Object) null);
            }	        
            else if (alertForm != null && getSourceHash() == alertForm.hashCode()) {
				showForm();
			}	
		}
		catch (final Exception error) {
			TextUtils.log("JoinMedia.commandAction(): " + error);
		}
	}

	private void showAlert(final String text) {
		alertForm = FormEx.createAlert(this, 
				AppState.strings.lookup("3"),
				text, 
				"/icons/errb.png", "", AppState.strings.lookupShort("8"));
	}

}

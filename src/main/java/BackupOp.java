/*
 * Screen where the user picks which data types to back up; the choice is kept as a bit mask.
 * start reads the stored ITEM_TYPES mask, adds one checkbox row for each type the device
 * supports, builds the menu and shows the form. On save, onCommand rebuilds the mask from the
 * rows and sends a ProfileOperationForm request only if the mask differs from the stored one.
 * Done, cancel or an unchanged mask run ErrorScreen and then release the screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class BackupOp extends ActionForm {		
	
	// selectable item types
	private ItemGroup selection;
	
	// system commands
	private Command saveCommand;
	private Command doneCommand;
	
	private CommandMenu menu;
	private MenuScreen form;
	
	private MenuScreen errorAlert;
	
	// data items selection
	private int contactsIndex = -1;	
	private int calendarIndex = -1;
	
	/**
	 * Each index stays -1 when its row is not added, and onCommand still passes that -1 to
	 * getState.
	 */
	private int imagesIndex = -1;
	private int audioIndex = -1;	
	private int videoIndex = -1;
	
	// selected item types
	private int itemTypes;

	/*
	 * Clearing resources.
	 */
	public final void release() {
		// Drops all references and disposes the form; after this, show finds no form and falls
		// back to ErrorScreen.
		this.selection = null;
		this.saveCommand = null;
		this.doneCommand = null;
		this.menu = null;
		this.errorAlert = null;
		
		if (this.form != null) {
			this.form.stopScrolling();
		}
		
		this.form = null;
	}
	
	public final boolean showMessage(String key) {
		return false;
	}
	
	/*
	 * Rather this screen is runable or not.
	 */
	public final boolean isBusy() {
		return false;
	}	

	public final void start(Object param) {
		try {			
			// create new form
			this.form = new MenuScreen(this);
			// set title
			this.form.setHeader(AppState.logo, AppState.strings.lookup("0"));
			this.form.setSubTitle(AppState.strings.lookup("45"));
			
			// get current selected classes...
			int itemTypes = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
			// The stored mask is kept so save can tell whether the selection changed.
			this.itemTypes = itemTypes;
			
			this.selection = new ItemGroup(1);
	        
	        // Capability bit 2 is set by Backup.getCapabilityFlags when PIM access is unavailable,
	        // and it removes the contacts and calendar rows. Bit 4, set when the file connection
	        // API is unavailable, removes the three extra rows in edition 2.
	        if(!TextUtils.hasFlag(AppState.capabilities, 2)) {
		        // When contacts are required, the row gets state 2 instead of 0 or 1, and save
		        // always sets bit 1.
		        this.contactsIndex = this.selection.addCheckbox(
		        		AppState.strings.lookup("40"),
		        		!AppState.contactsRequired() ? (TextUtils.hasFlag(itemTypes, 1) ? 1 : 0) : 2, MenuScreen.themeItem);
	        	
	        	if (TextUtils.getAppPropertyBoolOr("USE_CALENDAR", true)) {	        	
	        		this.calendarIndex = this.selection.addCheckbox(
	        			AppState.strings.lookup("41"),
	        			TextUtils.hasFlag(itemTypes, 2) ? 1 : 0, MenuScreen.themeItem); 
	        	}
	        }
	        
	        // additional...
	        if (AppState.serviceLevel == 2) {
	            if(!TextUtils.hasFlag(AppState.capabilities, 4)) {
		            this.imagesIndex = this.selection.addCheckbox(AppState.strings.lookup("42"), TextUtils.hasFlag(itemTypes, 64) ? 1 : 0, MenuScreen.themeItem);
		            this.audioIndex = this.selection.addCheckbox(AppState.strings.lookup("43"), TextUtils.hasFlag(itemTypes, 128) ? 1 : 0, MenuScreen.themeItem);
		            this.videoIndex = this.selection.addCheckbox(AppState.strings.lookup("44"), TextUtils.hasFlag(itemTypes, 256) ? 1 : 0, MenuScreen.themeItem);
		        }
	        }
	        
	        // turn on all
	        for (int i = 0; i < this.selection.items.size(); i++) {
	        	// Every row is enabled, including a required one; the cast assumes the list holds
	        	// MenuItem entries.
	        	MenuItem row = ((MenuItem)this.selection.items.elementAt(i));
	        	row.selectable = true; 	        	
	        }
	        
	        this.form.addGroup(this.selection);
			
	        this.buildMenu();
			
			// show form
			this.show();
	        
	        AppState.currentScreen = this;
		}
		catch (Exception e) {
			throw TextUtils.rethrow(new IOException("BackupOp.todo(): " + e));
		}
	}

	public final CommandMenu buildMenu() {
		this.menu = new CommandMenu(this, this.form);
		
		// menuCommand is an inherited field; creating it here lets onCommand recognise it.
		this.menuCommand = new Command(AppState.strings.lookupShort("7"), Command.OK, 0);		
		
		 // add done command
        this.saveCommand = new Command(AppState.strings.lookupShort("36"), Command.SCREEN, 0);
        this.doneCommand = new Command(AppState.strings.lookupShort("8"), Command.SCREEN, 1);        
        this.menu.setSoftKeys(this.saveCommand.getLabel(), null, this.doneCommand.getLabel(), false);
        
        return this.menu;
	}
	
	public final void show() {
		if (this.form != null) {
			// set form as a current screen
			AppState.display.setCurrent(this.form);
			this.form.onDisplayChanged(this);			
		}
		else {
			// With no form, for example after release, the screen cannot be shown, so control passes
			// to ErrorScreen.
			TextUtils.log("BackupOp.FormEx not iniatilized");
						
			new ErrorScreen().start(null);
		}
	}	
	
	public final void onCommand(Command command, Displayable displayable) {
		try {
			if (command == null) {
				return;
			}	
			
			if (command == this.menuCommand) {
				// Refresh scrolls to the current position and repaints, so the view is redrawn
				// without moving.
				this.form.selectGroupItem(this.form.getSelectedIndex());
				this.form.repaint();
				
			} else if ((command == this.doneCommand) || command == rightAltCommand) {
				// allow to close whatever happened
				new ErrorScreen().start(null);
				this.release();
				
			} else if ((command == this.saveCommand) || command == leftAltCommand) {
				// Example: contacts, calendar and photos selected on a hybrid-calendar platform
				// gives 1 | 2 | 4 | 256 = 263.
				int selectedTypes = 0;
											
				// determine selected items...
				if (!AppState.contactsRequired()) {
					selectedTypes |= this.selection.getState(this.contactsIndex) == 1 ? 1 : 0;
				}
				else {
					selectedTypes |= 1;
				}
				
				if (this.selection.getState(this.calendarIndex) == 1) {
					selectedTypes |= 2;
					// Bit 4 is only ever added together with bit 2.
					if (HandsetCanvas.hybridCalendar) {
						selectedTypes |= 4;
					}
				}
		            
				selectedTypes |= this.selection.getState(this.imagesIndex) == 1 ? 64 : 0;
				selectedTypes |= this.selection.getState(this.audioIndex) == 1 ? 128 : 0;
				selectedTypes |= this.selection.getState(this.videoIndex) == 1 ? 256 : 0;
				
				// if selection changed...
				if (this.itemTypes != selectedTypes) {
					new ProfileOperationForm(ProfileOperationForm.FLAG_ITEM_TYPES, selectedTypes).doRequest();
				}
				else {
					new ErrorScreen().start(null);
					this.release();
				}
			} else {				
				// Any other command is treated as dismissing the error alert; if the alert is on
				// screen, the form is shown again.
				if (this.errorAlert != null && this.getShownFormId() == this.errorAlert.hashCode()) {
					AppState.display.setCurrent(this.form);
				}
			}
		} 
		catch (Exception e) {
			// Failures while handling a command show an error alert instead of propagating.
			this.showErrorAlert(this);
		}
	}

	private void showErrorAlert(HandsetCanvas owner) {
		try {
		this.errorAlert = new MenuScreen(
				owner, 
				AppState.display.getCurrent(), TextUtils.loadIcon("/icons/errb.png"), AppState.strings.lookup("37"), "", AppState.strings.lookupShort("8"));
		this.errorAlert.setHeader(AppState.logo, AppState.strings.lookup("0"));
		this.errorAlert.setSubTitle(AppState.strings.lookup("45"));
		AppState.display.setCurrent(this.errorAlert);
		} catch (IOException e) {
			this.errorAlert = null;
		}
	}
}

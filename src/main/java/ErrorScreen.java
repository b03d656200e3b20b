/*
 * Shows a one-button error alert and otherwise sends the user to the main screen; executing or
 * showing this screen goes straight to AppState.showMainScreen instead of displaying it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ErrorScreen extends BaseScreen {
	
	private FormEx form = null;
	
	public final boolean isRunnable() {
		return false;
	}
	
	public final void clear() { }
	
	/**
	 * Shows error alert.
	 * @param msgKey message key
	 */
	public final boolean showError(String msgKey) {		
		this.showForm("/icons/errb.png", msgKey != null ? msgKey : AppState.strings.lookup("28"));
		return true;
	}
	
	public final void execute(Object param) {
		AppState.showMainScreen();
	}
	public final void show() {
		AppState.showMainScreen();
	}
	
	public final void showForm(String image, String messageKey) {
        this.form = FormEx.showAlert(this,
        		"", AppState.strings.lookup(messageKey), image, "", AppState.strings.lookupShort("14"));				
	}
	
	public final void handleCommand(Command C, Displayable D) {
	    if (C == null) {	    	
	    	return;
	    }
	    
		// Only the dismiss command on the alert that is currently displayed returns to the main
		// screen; every other command is ignored.
		if (this.form != null && this.getDisplayedId() == this.form.hashCode()) {			
			if (C == dismissCommand) { 
				AppState.showMainScreen();
			}
		}
	}
}

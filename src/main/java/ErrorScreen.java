/*
 * Shows a one-button error alert and otherwise sends the user to the main screen; executing or
 * showing this screen goes straight to AppState.showMainScreen instead of displaying it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ErrorScreen extends ActionForm {
	
	private MenuScreen form = null;
	
	public final boolean isBusy() {
		return false;
	}
	
	public final void release() { }
	
	/**
	 * Shows error alert.
	 * @param msgKey message key
	 */
	public final boolean showMessage(String msgKey) {		
		this.showForm("/icons/errb.png", msgKey != null ? msgKey : AppState.strings.lookup("28"));
		return true;
	}
	
	public final void start(Object param) {
		AppState.showMainScreen();
	}
	public final void show() {
		AppState.showMainScreen();
	}
	
	public final void showForm(String image, String messageKey) {
        try {
        this.form = new MenuScreen(this, AppState.display.getCurrent(),
        		TextUtils.loadIcon(image), AppState.strings.lookup(messageKey), "", AppState.strings.lookupShort("14"));				
        this.form.setHeader(AppState.logo, AppState.strings.lookup("0"));
        this.form.setSubTitle("");
        this.form.onDisplayChanged(this);
        AppState.display.setCurrent(this.form);
        } catch (Exception e) {
            this.form = null;
        }
	}
	
	public final void onCommand(Command command, Displayable displayable) {
	    if (command == null) {	    	
	    	return;
	    }
	    
		// Only the dismiss command on the alert that is currently displayed returns to the main
		// screen; every other command is ignored.
		if (this.form != null && this.getShownFormId() == this.form.hashCode()) {			
			if (command == rightCommand) { 
				AppState.showMainScreen();
			}
		}
	}
}

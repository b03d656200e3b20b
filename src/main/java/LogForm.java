/**
 * Shows an on-device log as a MenuScreen list, with the newest line first and the list capped at
 * maxRows entries. Its menu can add diagnostics, clear the list, wipe stored data and quit, or go
 * back. The static onKeySequence tracker shows AppState.log over the current displayable after the
 * keys * # *, and back returns to that displayable. The constructor builds the menu and calls
 * onDisplayChanged, so start has nothing left to do.
 */
public class LogForm extends ActionForm {
 
	private MenuScreen form = new MenuScreen(this);
	private javax.microedition.lcdui.Command backCommand;
	private javax.microedition.lcdui.Command clearCommand;
	private javax.microedition.lcdui.Command infoCommand;
	private javax.microedition.lcdui.Command deleteCommand;
	private CommandMenu commandMenu;
	private  javax.microedition.lcdui.Displayable previous;	 

	/**
	 * keyState counts how many keys of the * # * sequence have arrived in order.
	 */
	private static int keyState = 0;
	/**
	 * The row cap comes from the MAX_LOG_ROWS app property. It defaults to 200 when
	 * HandsetCanvas.isIden is set and to 70 otherwise.
	 */
	private static int maxRows = TextUtils.getAppPropertyIntOr("MAX_LOG_ROWS", HandsetCanvas.isIden ? 200 : 70); 
 
	// the key sequence * # * shows the form held in AppState.log
	public static  final void onKeySequence(int keyCode, javax.microedition.lcdui.Displayable disp) {                                                                    
		// Any key out of order resets the count to 0 rather than restarting it. For example, * * #
		// * does not trigger, because the second * matches no branch and resets the count.
		if (keyCode == '*' && keyState == 0) {
			keyState++;
		} else if (keyCode == '#' && keyState == 1) {
			keyState++;
		} else if (keyCode == '*' && keyState == 2) {
			keyState = 0;			 
			if (AppState.log != null)
				AppState.log.showFrom(disp);
		} else 
			keyState = 0;
	}
	
	public LogForm() {
		form.setHeader(AppState.logo, "Log");		                                              
	    // Scrolling is requested when USE_LOG_TICKER is set, and that property defaults to the
	    // iDEN flag.
	    boolean useTicker = TextUtils.getAppPropertyBoolOr("USE_LOG_TICKER", HandsetCanvas.isIden);
	    if (useTicker)
	    	form.requestScroll();
	    
	    createMenu();
	    form.onDisplayChanged(this);
	}

	public final void release() {
		backCommand = null;
		clearCommand = null;
		infoCommand = null;
		deleteCommand = null;
		commandMenu = null;
		previous = null;
		if (form != null)
			form.stopScrolling();
		
		form = null;
	}

	public final void start(Object p) {

	}

	public final CommandMenu createMenu() {
		infoCommand = new javax.microedition.lcdui.Command("Info",
				javax.microedition.lcdui.Command.SCREEN, 1);
		clearCommand = new javax.microedition.lcdui.Command("Clear",
				javax.microedition.lcdui.Command.SCREEN, 2);
		deleteCommand = new javax.microedition.lcdui.Command("Delete RMS",
				javax.microedition.lcdui.Command.SCREEN, 3);
		backCommand = new javax.microedition.lcdui.Command("Back",
				javax.microedition.lcdui.Command.BACK, 4);
		commandMenu = new CommandMenu(this, form);
		
		commandMenu.addCommand(infoCommand);
		commandMenu.addCommand(clearCommand);
		commandMenu.addCommand(deleteCommand);
		commandMenu.addCommand(backCommand);
		// The left soft key label is empty, and the right soft key shows "Back".
		commandMenu.setSoftKeys("", null, backCommand.getLabel(), false); 
		
		return commandMenu;
	}

	public final void show()  {
	 	form.onDisplayChanged(this);
		AppState.display.setCurrent( form);
	};
	
	public final void showFrom(javax.microedition.lcdui.Displayable disp) {
		this.previous = disp;
		show();
	}
	
	public final boolean isBusy() {
		return false;
	}
	
	public final boolean showMessage(String msg) {
		return false;
	}

	private void showDiagnostics() {

		if (AppState.folderList != null) {

			if (FolderList.pendingChanges != null)
				appendLine("vItems: " +  FolderList.pendingChanges.size() + "\n");

			// Lines are inserted at the top, so the diagnostics read bottom-up with memory info
			// first.
			appendLine(AppState.folderList.describeCounts());
		}
		appendLine("model: " + HandsetCanvas.handset.model);
		appendLine("platform: " + HandsetCanvas.handset.platform);
		appendLine("imei: " + HandsetCanvas.handset.imei);
		appendLine("Threads: " + Thread.activeCount() + "\n");

		appendLine(TextUtils.memoryInfo());
	}
	
	public final void onCommand(javax.microedition.lcdui.Command cmd, javax.microedition.lcdui.Displayable disp) {
		try {
			if (cmd == leftAltCommand)
				commandMenu.showMenu();
			else if (cmd == backCommand || cmd == rightAltCommand) {
				// This returns to the displayable given to showFrom and then forgets it.
				AppState.display.setCurrent(previous);
				previous = null;
			} else if (cmd == clearCommand)
				form.clearItems();
			else if (cmd == infoCommand)
				showDiagnostics();
			else if (cmd == deleteCommand) {

				// Settings and store data are wiped first. The running flag is then cleared before
				// the MIDlet is destroyed and reports that it has been destroyed.
				AppState.settings.clear();
				FolderList.clearAll();
				FolderList.deleteStores();

				AppState.running = false;
				AppState.midlet.destroyApp(false);
				AppState.midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			TextUtils.log("Log.commandAction():" + e);
		}

	}

	// newest line goes on top; the oldest rows are dropped beyond maxRows
	public final void appendLine(String msg) {
		try {                     
			if (msg != null)
				form.insertText(0, msg.trim());

			// updateItemCount is re-read on each pass. With maxRows 70 and 71 rows after the
			// insert, the last and oldest row is removed once.
			while (form.updateItemCount() > maxRows) {
				form.removeItem(form.updateItemCount() - 1);
			}			
			// Scroll and selection go back to the top so the newest line is visible. Any exception
			// is dropped, so appending a line never throws to the caller.
			form.setScrollOffset(0);
			form.setSelected(0);
		} catch (Exception ee) {
		}
	}

}

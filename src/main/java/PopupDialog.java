/*
 * Shows a progress popup on a shared canvas while a screen's long operation runs, and tears it
 * down when the operation finishes or the user cancels. A show method builds the message form and
 * canvas, records the calling screen, puts the canvas on the display and starts the refresher
 * thread. Every stop ends in reset, which marks the popup stopped, pauses and disposes the canvas,
 * and clears both the static canvas and AppState.popup. The lock keeps stop requests from different
 * threads from running at the same time.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class PopupDialog extends HandsetCanvas {
	
	private PopupRefresher refresher;	// auxiliary worker thread
	
	private MenuScreen form;
		
	// the global based LCDUI canvas
	public static ProgressCanvas canvas = null;
	
	// screen that called the popup
	public ActionForm screen;	
	
	// back command global reference
	private Command backCommand = new Command(AppState.strings.lookup("24"), hasBackCommand ? Command.BACK : Command.SCREEN, 0);
	
	// flag that indicates to all threads that the popup is stopped
	private boolean stopped = false;
	
	// single command listener invocation check
	private boolean commandFired = false;
	
	// lock to synchronize starting/stopping popup in different threads
	private final Object lock = new Object();
	
	public PopupDialog() {		
		// The refresher is only created here; nothing runs until startRefresher starts it.
		this.refresher = new PopupRefresher(this);
	}
	
	public final void startRefresher() {
		this.refresher.start();
	}
		
	/**
	 * Returns null unless both the global popup and the static canvas are set, so callers such as
	 * the file download loop skip progress updates once reset has run.
	 */
	public static final ProgressCanvas getCanvas() {
		if (AppState.popup != null && canvas != null) {
			return canvas;
		}	
		
		return null;
	}		
	
	/**
	 * Updates the popup message text.
	 */
	public final void updateMessage(String text) {
		if (form != null) {
			form.setSubTitle(text);
			
	        if (canvas != null) {
	        	// The stored message width and height are reset to -1 after the text changes; this
	        	// is skipped when no canvas exists, but the form text is still updated.
	        	canvas.setMessage(null);
	        	canvas.repaint();
	        }
		}
	}	
	
	public final void showCanvas(ActionForm screen, String text) {		
        try {
        	// use LCDUI based canvas
        	form = new MenuScreen(this);        	
        	// Built with 0 and then switched to mode 2, unlike showCanvasWithType, which builds
        	// the canvas with 1 and never calls setMode.
        	canvas = new ProgressCanvas(this, 0);
        	canvas.setMode(2);        	
            
        	form.setHeader(AppState.logo, AppState.strings.lookup("0"));	// set title
            form.setSubTitle(text);

    		// A non-null screen also becomes AppState.currentScreen; with null the popup adopts
    		// whatever screen is current, and stopInternal later compares against this value.
    		this.screen = screen != null ? (AppState.currentScreen = screen) : AppState.currentScreen;
    		
            if (hasBackCommand) {
            	// add available back command
            	canvas.addCommand(backCommand);
            }
            
            // The canvas is attached and displayed before the refresher thread of AppState.popup is
            // started.
            showDisplay();
        	AppState.popup.startRefresher();        	
        } 
        catch (Exception e) {
        	// Failures are only logged, so the caller gets no exception and the popup may be left
        	// partly built.
        	TextUtils.log("showCanvas1(): " + e);            	
        }
	}
	
	public final void showCanvasWithType(ActionForm screen, String message, int mode) {
		try {
			// use LCDUI based canvas
			form = new MenuScreen(this);        	
			canvas = new ProgressCanvas(this, 1);
        	
			form.setHeader(AppState.logo, AppState.strings.lookup("0"));	// set title
			form.setSubTitle(message);
			
			// update screen
    		this.screen = screen != null ? (AppState.currentScreen = screen) : AppState.currentScreen;
			
			if (hasBackCommand) {
				// add available back command
				canvas.addCommand(backCommand);
			}
			
			showDisplay();
        	AppState.popup.startRefresher();      
		}
		catch (Exception e) {
			TextUtils.log("showCanvas2(): " + e);
		}
	}

	public final void setMode(int mode) {		
		if (canvas != null) {
			canvas.setMode(mode);
		}
	}
	
	/**
	 * Aborts the sync task, the file writer and the HTTP client, each only if present; called on a
	 * user cancel and from stopAndReset, never on a normal forward stop.
	 */
	private void stopServices() {
		if (AppState.folderList != null) {
			AppState.folderList.cancel();
		}
		if (AppState.fileWriter != null) {
			// stop local file write 
			AppState.fileWriter.cancel();
		}
		
		if (AppState.http != null) {
			// stop network communication
			AppState.http.abort();
        }		
	}	
	
	private void reset() {	
		// Set first, so anything reading isStopped sees the popup as finished before the canvas is
		// torn down.
		this.stopped = true;		
		
		if (canvas != null) {
			// Only a canvas in state 1 is paused, which stops it and waits 200 ms before it is
			// disposed.
			if (canvas.getState() == 1) {
				this.pause();
			}			
		}		
		
		this.backCommand = null;		
		
		if (canvas != null) {
			canvas.dispose();
		}
		
		canvas = null;
	
		// After this, getCanvas returns null.
		AppState.popup = null;
	}	
	
	public final void stop() {			
		synchronized (lock) {
			this.stopInternal(true);
		}		
	}
	
	/**
	 * With forward true the operation has finished: services keep running, and the screen shown
	 * before the popup is released unless it belongs to the main menu. With false it is a user
	 * cancel, and the services are aborted first. reset runs in both cases.
	 */
	public final void stopInternal(boolean forward) {
		try {
			if (!forward) {
				this.stopServices();
			}
				
			this.reset();		
		
			if(forward) {
				// Example: the popup opened over screen S, S is still current and is not the main
				// menu's screen, so S is cleared and currentScreen becomes null.
				if (TextUtils.isSame(AppState.currentScreen, screen) && !(AppState.currentScreen instanceof MainMenu)) {					
					// release the screen shown before the popup
					AppState.currentScreen.release();
					AppState.currentScreen = null;
				}			
			}
		
			// Runs in both directions, so the entry screen is cleared whenever another screen has
			// taken its place.
			if (screen != null && !TextUtils.isSame(AppState.currentScreen, screen)) {
				// currently shown screen is not the same as we have on enter
				screen.release();
			}	
			
			screen = null;
		}
		catch (Exception e) {
			TextUtils.log("_stop(" + (forward ? "destroy" : "") + "): " + e);
		}		
	}	
	
	public final void stopAndReset() {
		synchronized (lock) {
			this.stopServices();
			this.reset();
		}
	}		
	
	public final void handleCommand(Command command, Displayable d) {
		try { 
			if (command == null) {
				// nothing to do				
				return;
			}
			
			// commandFired is tested before the lock and set inside it, so only the first cancel
			// or back command stops the popup.
			if (command == rightCommand || command == backCommand) {
				// user wants to stop the running operation
				if (AppState.currentScreen != null && !commandFired) {	
					synchronized (lock) {
						commandFired = true;
						
						// The current screen is shown again before stopInternal(false) aborts the
						// services and resets the popup.
						AppState.currentScreen.show();	// trigger user stop

						this.stopInternal(false);
					}
				}				
			}
		}
		catch (Exception e) {
			TextUtils.log("Popup.commandAction(): " + e);
		}
	}
		
	private void pause() {
		if (canvas != null) {
			canvas.clearState();
		}
		
		// The 200 ms sleep gives the canvas time to exit before reset disposes it; an interruption
		// is ignored.
		try { 
			// give chance for canvas to exit
			Thread.sleep(200);			
		} catch (Exception e) {
		}
	}	
		
	public final void showDisplay() {		
		canvas.onDisplayed(AppState.display.getCurrent());
		AppState.display.setCurrent(canvas);		
	}	
	
	/**
	 * These static accessors expose the stopped flag, the form and the back command to other
	 * classes; the back command reads as null once reset has run.
	 */
	static final boolean isStopped(PopupDialog popup) {
		return popup.stopped;
	}
	
	static final MenuScreen getForm(PopupDialog popup) {
		return popup.form;
	}
	
	static final Command getBackCommand(PopupDialog popup) {
		return popup.backCommand;
	}	
}

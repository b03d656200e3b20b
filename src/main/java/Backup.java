/*
 * MIDlet entry point that sets up global state, checks API capabilities and contacts permission,
 * and opens the first screen. If start-up cannot continue, it shows a fatal error alert whose only
 * command exits. The constructor does all start-up work in a fixed order, and layer records the
 * last step reached. getCapabilityFlags turns missing APIs and app properties into a bit mask.
 * destroyApp stops the display monitor, logger, sync task, network and file writer, each only if
 * present.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.PIM;

public class Backup extends BaseMidlet implements CommandListener {
	private Command exitCommand = null;
	
	public Backup() {
		// layer advances after each step; only the out-of-memory and general exception alerts
		// include it in their title.
		String layer = "0";
		long startTimeMillis = System.currentTimeMillis();
		
		try {		
			AppState.initServer();
			
			// reference for exiting the MIDlet
			AppState.midlet = this;
			
			HandsetCanvas.detectHandset();
			
			layer = "1";
			
			// capabilities
			AppState.capabilities = Backup.getCapabilityFlags();
			
			// get preferred profile			
			AppState.profile = TextUtils.getAppPropertyIntOr("APP_PROFILE", AppState.defaultProfile ? 0 : 2);
			
			layer = "2";
			
			// obtain display instance
			AppState.display = Display.getDisplay(this);
			
			layer = "3";
			
			// resource settings
			AppState.settings = new Settings();	
			AppState.settings.load();
			
			layer = "4";			
			
			// Strings must be loaded before step 6, whose capability error reads message key 83.
			AppState.strings = AppState.loadStrings();
			
			layer = "5";
			
			// take credentials from the application properties
			if (AppState.profile == 3) {				
				// Profile 3 overwrites the stored credentials with app properties; a missing
				// property stores an empty string.
				AppState.settings.set("NUMBER", TextUtils.getAppPropertyOr("USERNAME", ""));
				AppState.settings.set("PASSWORD", TextUtils.getAppPropertyOr("PASSWORD", ""));
			}
			
			layer = "6";			
			
			// With both bits set, neither the PIM nor the file connection API is usable, so there
			// is nothing to back up and start-up ends at the alert.
			if (TextUtils.hasFlag(AppState.capabilities, 2) && TextUtils.hasFlag(AppState.capabilities, 4)) {
				// cannot perform backup
				this.showFatalError("Backup", AppState.strings.lookup("83"));
			} else {				
				layer = "7";					
				
				// check runtime permissions first
				if (HandsetCanvas.skipAccessCheck || this.checkContactsAccess()) {
					// Reached when the access check is skipped or the contact list opened for both
					// reading and writing; otherwise nothing else starts.
					layer = "8";
					
					AppState.init();
					
					layer = "9";
					
					// main log
					if (AppState.log == null) {
						AppState.log = new LogForm();
					}
					
					
					// Taken after the logger starts, so the logged start time leaves out the
					// display monitor and the first screen.
					long endTimeMillis = System.currentTimeMillis();
					
					layer = "10";					
										
					AppState.displayMonitor = new DisplayMonitor(AppState.display);
					AppState.displayMonitor.activate();
					
					layer = "11";
					
					// start apropriate screen based on user choice
					ProvisioningScreen.openSignInScreen();
					
					layer = "12";
					
					// Integer division reports whole seconds; 1900 ms is logged as 1 sec.
					TextUtils.log("Start time: " + ((endTimeMillis - startTimeMillis) / 1000) + " sec.");
				}				
			}			
		}
		catch (RuntimeException ex) {
			// runtime error
			this.showFatalError("Fatal error", "" + ex.getMessage());
		}
		
		catch (OutOfMemoryError memory) {
			// not enough memory
			this.showFatalError(
					"Fatal error: " + layer, 					
					TextUtils.memoryInfo() + "\n" + memory);
		}
		catch (Exception e) {
			// general error
			this.showFatalError(
					"Fatal error: " + layer, 
					HandsetCanvas.handset.platform + " " + HandsetCanvas.handset.model + "\n" + e);
		}
	}	
	
	public final void openServerUrl() {
		// obtain download URL
		String url = this.getAppProperty("Download_Server_URL");
		
		if (url != null && url.startsWith("http://")) {
            try {			                	
            	this.platformRequest(url);								
				// If any step here throws, the app keeps running behind a fatal error alert.
				this.destroyApp(true);  
				
				this.notifyDestroyed();
			}
			// display error
			catch (Exception ex) {
				this.showFatalError("Fatal error", "" + ex);
			}
		}
	}
	
	/**
	 * Example: no PIM version, a file API version present and USE_SLOW_SYNC true give 2 | 1 = 3.
	 * When skipCapabilityCheck is set, the result is always 0.
	 */
	public static final int getCapabilityFlags() {
        int value = 0;
        
        if (!HandsetCanvas.skipCapabilityCheck) {
            String pimApiVersion = TextUtils.getSystemPropertyOr("microedition.pim.version", "");
            TextUtils.log("pim-api:" + pimApiVersion);
            
            // is there any PIM permission/API at all?
            if (!TextUtils.getAppPropertyBoolOr("USE_PIM_API", true) || pimApiVersion.equals("")) {
            	// no PIM access...
            	value |= 2;               
            }
            
            // check file connection API version
            String fileConnectionVersion = TextUtils.getSystemPropertyOr("microedition.io.file.FileConnection.version", "");
            TextUtils.log("file-api:" + fileConnectionVersion);
            
            if (!TextUtils.getAppPropertyBoolOr("USE_FILE_CONNECTION_API", true) || fileConnectionVersion.equals("")) {
				// no File-connection API access...
            	value |= 4;
            }
            
            // check slow sync in capatibilites
            if (TextUtils.getAppPropertyBoolOr("USE_SLOW_SYNC", false)) {
            	// allow server slow sync
            	value |= 1;               
            }            
        }
        
        return value;
    }
	
	/**
	 * messageKey follows the step in progress, so a SecurityException shows message key 84 during the
	 * root scan, 85 on the read open and 86 on the write open. Any other exception returns false
	 * with a fatal error alert showing it.
	 */
	private boolean checkContactsAccess() {
		    String messageKey = "84";
			boolean can = false;
			try {
				// scan file system roots
				FileFinder.scanRoots();
							
				long enumStart = System.currentTimeMillis();
	
				// just an access check...			
				messageKey = "85";
				PimSync.checkAvailability(1, PIM.READ_ONLY);
				messageKey = "86";
				PimSync.checkAvailability(1, PIM.WRITE_ONLY);
				can = true;
				
				TextUtils.log("Contacts enum time: " + (System.currentTimeMillis() - enumStart) + " msec.");
				
	        } catch (Exception e) {
	            if (e instanceof SecurityException) {
	            	this.showFatalError("Backup", AppState.strings.lookup(messageKey));
	            } else {
	            	this.showFatalError("Fatal error", "" + e);
	            }
			}
			
			return can;
		}
	
	public final void initApp() {		
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) {
		try {
			// Each step is guarded by a null check and any exception is swallowed, so shutdown
			// always runs to its end.
			if (AppState.displayMonitor != null) {
				AppState.displayMonitor.deactivate();
			}
			
			if (AppState.log != null) {
				// stop logging
				AppState.log.release();
			}
			
			if (AppState.folderList != null) {
				AppState.folderList.cancel();
				// The sync task is cancelled before it is closed.
				AppState.folderList.close();
			}
			
			if (AppState.http != null) {
				// stop network
				AppState.http.abort();
			}
			
			if (AppState.fileWriter != null) {
				// stop local file write 
				AppState.fileWriter.cancel();
			}
        }
        catch (Exception e) {
        }
	}
	
	private void showFatalError (String title, String text) {
		// alert displayed when application cannot continue
    	Alert alert  = new Alert(title, text, null,
    			AlertType.ERROR);
    	
    	// The alert never times out and replaces whatever is on the display; its Exit command
    	// makes commandAction call destroyApp(false) and then notifyDestroyed.
    	alert.setTimeout(Alert.FOREVER);
    	exitCommand = new Command("Exit", Command.EXIT, 1);
    	alert.addCommand(exitCommand);
    	alert.setCommandListener(this);
    	
    	Display.getDisplay(this).setCurrent(alert);    	
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == this.exitCommand) {
			this.destroyApp(false);
			this.notifyDestroyed();
		}
	}
}

/*
 * Shows one page of server text and lets the user page through it. start decodes the shared HTTP
 * response, requires a validity marker, and wraps the text to the screen width. It reads the page
 * number from the second wrapped line and shows the rest as read-only items. #Next# and #Prev#
 * marker lines set flags, and buildMenu turns them into commands. Next and previous fetch
 * neighbouring pages through GetPageCmd with the same mode. Back and alert dismissal go through
 * navigate, whose target depends on mode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public class ServerResponseForm extends ActionForm {
    /**
     * Selects navigate's target: 0 returns to the main menu, 2 fetches the agreement, and any
     * other value reopens ProfileOperationForm.
     */
    private int mode=0;
    private MenuScreen menuScreen;
	private MenuScreen alertForm;
	private CommandMenu menu;
    /**
     * Replaced in start by the page number parsed from the response; next and previous step it by
     * one.
     */
    private int pageIndex;
    private javax.microedition.lcdui.Command nextCommand;
    private javax.microedition.lcdui.Command prevCommand;
    private javax.microedition.lcdui.Command backCommand;
    private boolean hasPrev = false;
    private boolean hasNext = false;

    public ServerResponseForm(int pageIndex, int mode) {
        this.pageIndex = pageIndex;
        this.mode = mode;
    }

    public final void start(Object item) {
        HttpClient http = AppState.http;
        try {
            String response;
            try {
                // Trimmed before the marker search and wrapping, so edge whitespace does not
                // produce extra lines.
                response = new String(http.responseBody, "UTF-8").trim();
                http.responseBody=null;
            } catch (Exception ex) {
                TextUtils.log("UTF-8 error: " + ex);
                throw ex;
            }
            if (response.indexOf("#WL_VALID_RESPONSE#") == -1) throw new Exception("Invalid response");

			menuScreen  = new MenuScreen(this);
			menuScreen.requestScroll();
            // Split the string into lines
            Vector lines = TextUtils.wrapText(response,
                    MenuScreen.createFont(64, 0, 0),
                    menuScreen.viewport.width - 7);

            // Get the page number, which precedes the '/'
            String pageNumber = TextUtils.beforeChar((String) lines.elementAt(1), '/');
            pageIndex = TextUtils.parseIntSafe(pageNumber);

            menuScreen.setHeader(AppState.logo,AppState.strings.lookup("0"));
            menuScreen.setSubTitle(AppState.strings.lookup("11"));
            menuScreen.showValuesOnly();
            int size = lines.size();
            for (int i = 2; i < size; i++) {
                String line = ((String) lines.elementAt(i)).trim();
                if (line.length() == 0) continue;

                // Marker lines only set navigation flags and are not displayed.
                if ("#Next#".equals(line)) {
                    this.hasNext = true;
                    continue;
                }
                if ("#Prev#".equals(line)) {
                    this.hasPrev = true;
                    continue;
                }
                MenuItem menuItem=new MenuItem(new String[]{line},MenuScreen.themeGradient);
                // Items are not selectable and may span several lines, so the screen acts as a
                // scrolling text view.
                menuItem.selectable=false;menuItem.multiline=true;
                menuScreen.addItem(menuItem);
            }

            buildMenu();
            show();
            // This is set only after a successful build, so a failed page leaves the previous
            // screen as current.
            AppState.currentScreen=this;
		}
		catch(Exception ex)
		{
			TextUtils.log("TermsOfUse.todo():"+ex.getMessage());
			showMessage(null);
		}
    }

    public final void release() {
		// Terminate the scroller
		if (this.menuScreen != null) this.menuScreen.stopScrolling();
		this.menuScreen = null;
		this.alertForm = null;
		// Remove suff; no longer needed
		backCommand = nextCommand = prevCommand = null;
		menu = null;
	}

	public final boolean showMessage(String msg) {

		//Display the error form wrapping the given string
		this.showAlert(msg!=null ? msg : AppState.strings.lookup("28"));
		return true;
	}

	public final void show() {
		if (menuScreen != null) {
			this.menuScreen.onDisplayChanged(this);
			AppState.display.setCurrent(menuScreen);
		}
		else TextUtils.log("TermsOfUse.FormEx not iniatilized");
	}

	public final boolean isBusy() {
		return false;
	}

	/**
	 * With both Next and Prev, both go into the menu and the soft key label is blank. With only
	 * one, it stays out of the menu and its label goes on the soft key, which leftAltCommand then
	 * invokes directly.
	 */
	public final CommandMenu buildMenu()
	{
		// The back command is always created; next and previous exist only when their markers were
		// seen.
		menu=new CommandMenu(this,menuScreen);
		backCommand =new javax.microedition.lcdui.Command(AppState.strings.lookupShort("8"),javax.microedition.lcdui.Command.SCREEN,1);
        if (this.hasNext) {
            nextCommand=new javax.microedition.lcdui.Command(AppState.strings.lookup("50"),javax.microedition.lcdui.Command.SCREEN,3);
            if (this.hasPrev)menu.addCommand(nextCommand);
        }
        if (this.hasPrev) {
            prevCommand=new javax.microedition.lcdui.Command(AppState.strings.lookup("51"),javax.microedition.lcdui.Command.SCREEN,4);
            if (this.hasNext)menu.addCommand(prevCommand);
        }
        // The soft key label follows the markers: both present gives "", only next gives next's
        // label, only previous gives previous's label, and neither gives "".
        menu.setSoftKeys((this.hasNext && this.hasPrev) ? "" : ((this.hasNext && nextCommand !=null) ? nextCommand.getLabel() : (prevCommand !=null? prevCommand.getLabel() : "")),null,backCommand.getLabel(),false);
		return menu;
	}

	private void showAlert(String message)
	{
		try
		{
			alertForm = new MenuScreen(
                    this,
					AppState.display.getCurrent(),
					TextUtils.loadIcon("/icons/errb.png"),
					message,
					"",
					AppState.strings.lookupShort("8")
					);
			alertForm.setHeader(AppState.logo,AppState.strings.lookup("0"));
			alertForm.setSubTitle(AppState.strings.lookup("11"));
			alertForm.onDisplayChanged(this);
			AppState.display.setCurrent(alertForm);
		}
		catch(Exception ex){alertForm=null;}
	}
    /**
     * Only mode 0 releases this form here; the other branches open the next screen directly.
     */
    private void navigate() {
        if (this.mode == 0) {
            
            new MainMenu().start(null);
            this.release();
            return;
        }
        if (this.mode == 2) {
            // The popup is shown before the agreement request starts.
            AppState.popup = new PopupDialog();
            AppState.popup.showCanvas(null, AppState.strings.lookup("39"));
            new GetAgreementCmd(false).start(null);        
        } else {
            // Uses whatever shared flags and item types the last ProfileOperationForm constructor
            // stored.
            new ProfileOperationForm(ProfileOperationForm.flags, ProfileOperationForm.itemTypes).start(null);
            return;
        }
    }    
	public final void onCommand(javax.microedition.lcdui.Command cmd, Displayable source) {
		if (cmd == null)
			return;
		try
		{
			if (cmd == leftAltCommand) {
                // With neither marker, prevCommand is null and the recursive call returns at the
                // null check, so the key does nothing.
                if (this.hasNext && this.hasPrev) {
				    menu.showMenu();
                } else if (this.hasNext) {
                    this.onCommand(nextCommand, source);

                } else { 
                    this.onCommand(prevCommand, source);
                }
				return;
			}			
			if (cmd == rightAltCommand) {
				this.onCommand(backCommand,source);
				return;
			}


			if (cmd==backCommand)
            {
                navigate();
            }  else if (cmd == nextCommand) {
                // The index is changed before the call, so from page 3 next requests 4 and
                // previous requests 2.
                new GetPageCmd(++pageIndex, mode).start(null);
            } else if (cmd == prevCommand) {
                new GetPageCmd(--pageIndex, mode).start(null);
            } else if (alertForm!=null && this.getShownFormId()==alertForm.hashCode()) {
                // Dismissing the alert redisplays the app's current screen, and falls back to
                // navigate if that throws.
                try {
                    AppState.currentScreen.show();
                } catch (Exception e) {
                    navigate();
                }
            }
		}
		catch(Exception ex){showMessage(null);}

	}


}

/*
 * Lets the user pick a media category and either browse its files or act on the files already
 * picked. start builds three rows (pictures, audio, video) whose labels show the static counts,
 * builds a CommandMenu whose entries depend on whether AppState.selectedFiles is empty, then shows
 * the form. onCommand maps soft keys to those commands. Opening a row scans the roots and starts a
 * FilesListForm over that category's handset directories. Sync starts a SyncCommand that carries
 * the same mode. Discard and scan errors go through confirm and error dialogs, which are told
 * apart by the shown form's hashCode. The counts are static, so every instance shares and displays
 * them.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class MediaSelectForm extends ActionForm
{
    ////// forms /////////////////////
    private MenuScreen mediaForm = null;
    /**
     * The dialog fields are non-null only while their dialog exists. onCommand checks them against
     * getShownFormId before handling the list commands.
     */
    private MenuScreen confirmForm = null;
    private MenuScreen errorForm = null;
            
    // sub-menu commands
    private Command mainMenuCommand;
    private Command syncCommand;
    private Command discardCommand;

    // the main menu
    private CommandMenu commandMenu;
    
    /**
     * Set once in init from string "0" and used as the header of the list and of both dialogs.
     */
    private String headerText;
    private String listTitle;
    /**
     * Passed unchanged to SyncCommand, to FilesListForm and to the MediaSelectForm created after a
     * sync, so that the next screen keeps the same mode.
     */
    private int mode;
    
    // count numbers available
    public static int audioCount = 0;
    /**
     * Static and shared by all instances. start reads them when it builds the labels, so a change
     * shows only on the next start.
     */
    public static int pictureCount = 0;
    public static int videoCount = 0;
    
    private void init(int selectMode)
    {
        headerText = AppState.strings.lookup("0");
        mode = selectMode;
    }
    
    public MediaSelectForm(int selectMode)
    {
    	init(selectMode);
    }
    
    /**
     * Drops commands, menu and forms so that stale identity checks in onCommand no longer match.
     * Scrolling is stopped before the list form is let go. errorForm is not cleared here.
     */
    public final void release()
    {
    	mainMenuCommand=null;
        syncCommand=null;
        discardCommand = null;
        commandMenu = null;
        menuCommand = null;
        confirmForm = null;
        
        if(mediaForm!=null)
            mediaForm.stopScrolling();
        
        mediaForm = null;
    }
    
    public final void start(Object param)
    {
        try
        {
            try
            {
                // Row text is "<n>=<label>" with n 0..2, matching the menuCommand switch. A count
                // above zero is appended in parentheses, e.g. 3 pictures give the label followed
                // by "(3)". Zero adds nothing.
                mediaForm = new MenuScreen(this);
                
                // add media list
                MenuItem picturesItem = new MenuItem(new String[] {"/icons/PictureFolder.png", "0=" + AppState.strings.lookup("20") + 
                                                ((pictureCount > 0) ? ("(" + pictureCount + ")") : "")},
                                                MenuScreen.themeGradient);
                
                mediaForm.addItem(picturesItem);
                
                MenuItem audioItem = new MenuItem(new String[] {"/icons/AudioFolder.png", "1=" + AppState.strings.lookup("21") + 
                											((audioCount > 0) ? ("(" + audioCount + ")") : "")}, 
                                                MenuScreen.themeGradient);
                
                mediaForm.addItem(audioItem);

                MenuItem videoItem = new MenuItem(new String[] {"/icons/VideoFolder.png", "2=" + AppState.strings.lookup("22") + 
                											((videoCount > 0) ? ("(" + videoCount + ")") : "")}, 
                                                MenuScreen.themeGradient);
                
                mediaForm.addItem(videoItem);
                 
               
                //setup background
                mediaForm.setHeader(AppState.logo, headerText);
                // String "19" is the subtitle of the list and of both dialogs.
                mediaForm.setSubTitle(AppState.strings.lookup("19"));
                mediaForm.showValuesOnly();
                
                // setup the menu
                createScreen();
                // createScreen runs after the rows exist because the CommandMenu is built around
                // mediaForm.
                show();  
            } 
            catch (Exception ex) 
            { 
                // Any Exception while building is wrapped in an IOException with a fixed prefix.
                // Errors and other Throwables skip this catch and reach the outer one directly.
                throw new IOException("SelectMedia.todo(): " + ex);
            }
        }
        catch (Throwable thrown)
        {
            // Rethrows through throwUnchecked, so start can pass the checked IOException out
            // without declaring it.
            throw throwUnchecked(thrown);
        }
    }
    
    /**
     * With picked items, the menu offers OK, sync and discard, and the right soft key shows discard.
     * Otherwise the menu gets no entries and the right soft key shows the main menu command.
     * menuCommand and syncCommand are created in both cases.
     */
    public final CommandMenu createScreen()
    {
        // create menu items
        menuCommand    = new Command(AppState.strings.lookupShort("7"), Command.SCREEN, 1);
        syncCommand    = new Command(AppState.strings.lookup("23"), Command.SCREEN, 2);
        commandMenu = new CommandMenu(this, mediaForm);
 
        // The selection size is read once here, when the menu is built. onCommand reads it again
        // on each alternate soft key to pick the matching command.
        if(AppState.selectedFiles.size()>0)
        {
            discardCommand = new Command(AppState.strings.lookup("24"), Command.SCREEN, 3);
            
            commandMenu.addCommand(menuCommand);
            commandMenu.addCommand(syncCommand);
            commandMenu.addCommand(discardCommand);
            commandMenu.setSoftKeys("", null, discardCommand.getLabel(), false);
        }
        else
        {
            mainMenuCommand = new Command(AppState.strings.lookupShort("8"), Command.SCREEN, 3);
            commandMenu.setSoftKeys("", null, mainMenuCommand.getLabel(), false);
        }
        
        return commandMenu;
    }
    
    public final void show() 
    { 
        if(mediaForm != null)
        {
            AppState.display.setCurrent(mediaForm);
            mediaForm.onDisplayChanged(this);
        }
        else
        {
            TextUtils.log("SelectMedia.FormEx not iniatilized");
            
            new MainMenu().start(null);
        }
    }
    
    public final boolean showMessage(String msg)
    {
        return false;
    }

    public final boolean isBusy()
    { 
        // never busy
        return false;
    }
    
    /**
     * The dialog hash checks come before the syncCommand and menuCommand branches, so while the
     * error or confirm form is current those commands go to the dialog.
     */
    public final void onCommand(Command command, Displayable displayable) 
    {
        try
        {
            if(command == null) 
                 return;
        
            if(command == rightAltCommand)
            {
    			 // The right alternative key re-enters onCommand as discard when files are picked,
    			 // otherwise as the main-menu command, matching the label set in createScreen.
    			 onCommand((AppState.selectedFiles.size()>0) ? discardCommand : mainMenuCommand, displayable);
            }
            else if(command == leftAltCommand)
            {
                // With nothing picked there is no menu to show, so the left key acts at once as
                // menuCommand and opens the highlighted row.
                if(AppState.selectedFiles.size()>0)
                    commandMenu.showMenu();
                else
                	onCommand(menuCommand, displayable);
            }
            else if(command == mainMenuCommand)
            {
                new MainMenu().start(null);
                release();
            }
            else if(command == discardCommand)
            {
                // Discard first asks for confirmation. The left key clears the counters and returns
                // to the main menu; the right key returns to this list.
                showConfirm(AppState.strings.lookup("26"));
            }
           
            else if(errorForm != null &&  this.getShownFormId() == errorForm.hashCode())
            {
                // Any command while the error dialog is shown dismisses it, clears the dialog keys
                // and redisplays the list.
                errorForm = null;
                
                rightCommand=null;
                leftCommand=null;
                
                show();
            }
            else if(confirmForm != null && this.getShownFormId() == confirmForm.hashCode())
            {
                if(command == rightCommand)
                {
                    confirmForm = null;
                    show();
                }
                else if(command == leftCommand)
                {
                    // clear counters and back to main menu
                    FilesListForm.resetCounters();
                                                            
                    // back to the main menu
                    new MainMenu().start(null);
                    release();
                }
                
                // The dialog keys are cleared after the confirm dialog handles a command, so a
                // later dialog does not see stale ones.
                rightCommand=null;
                leftCommand=null;
            }
            else if(command == syncCommand)
            {
        		// The new MediaSelectForm(mode) passed along keeps the current mode for the screen
        		// that follows the sync.
        		new SyncCommand(mode, 20, this, new MediaSelectForm(mode)).start(null);
            }
            else if(command == menuCommand)
            {
                try
                {
                    // Only a SecurityException shows the error and stops. Any other exception from
                    // scanRoots is ignored and the listing goes on.
                    FileFinder.scanRoots();
                }
                catch(Exception ex)
                {
                    if(ex instanceof SecurityException)
                    {
                        showError(AppState.strings.lookup("25"));
                        return;
                    }
                }
                
                // Starts empty, so any index other than 0 to 3 opens a FilesListForm with no
                // directories.
                Vector directories = new Vector();
                String selectedText = mediaForm.getSelectedCellText(1); 
                // For example, a highlighted "1=<audio label>(4)" gives key part "1" and index 1,
                // which selects the audio directories.
                int index = TextUtils.parseIntSafe(TextUtils.getKeyPart(selectedText));
                
                switch(index)
                {
                    case 0: // jpg
                        directories = HandsetCanvas.handset.pictureDirectories();   
                    break;
                        
                    case 1: // wav
                        directories = HandsetCanvas.handset.audioDirectories();   
                    break;
                    
                    case 2: // 3gp
                        directories = HandsetCanvas.handset.videoDirectories();   
                    break;
                    
                    case 3:
                        // Index 3 returns without opening anything. Only rows 0 to 2 are built in
                        // start.
                        return;
                        
                    default:
                        break;
                }
                    
                // The icon comes from the first cell of the selected item, cast to ImageCell. The
                // title is the value part of the row text, which includes any count suffix.
                new FilesListForm(directories, 
                                                ((ImageCell) (mediaForm.getSelectedItem().cells.elementAt(0))).image,
                                                TextUtils.getValuePart(selectedText),    
                                                mode, listTitle, index).start(null);
            }  
        } 
        catch (Exception ex) 
        { 
             TextUtils.log("SelectMedia.commandAction(): " + ex);
        }
    }
    
    private void showError(String msg) 
    {
        try
        {
            final String errorIcon = "/icons/errb.png";
            // The error dialog has only a right key, labeled with short string "8". The left key
            // label is empty.
            final String right = AppState.strings.lookupShort("8");

            errorForm = new MenuScreen(this, AppState.display.getCurrent(), 
                          TextUtils.loadIcon(errorIcon), msg, "", right);
            
            errorForm.setHeader(AppState.logo, headerText);
            errorForm.setSubTitle(AppState.strings.lookup("19"));
            errorForm.showValuesOnly();
            
            // As in the other dialogs, the form registers itself before it becomes current so that
            // getShownFormId can match it.
            errorForm.onDisplayChanged(errorForm);
            AppState.display.setCurrent(errorForm);
            return;
        } 
        catch (Exception ex) 
        { 
            // A failed error dialog leaves errorForm null, so its branch in onCommand cannot
            // match.
            errorForm = null; 
        }	    
    }
    
    private void showConfirm(String msg) 
    {
        try
        {
            final String confirmIcon = "/icons/cnfb.png";

            // Strings "16" and "17" label the left and right keys, the same pair used by the main
            // menu's exit confirm.
            final String left = AppState.strings.lookup("16");
            final String right = AppState.strings.lookup("17");
    
            confirmForm = new MenuScreen(this, AppState.display.getCurrent(), 
                                      TextUtils.loadIcon(confirmIcon), msg, left, right);
            confirmForm.setHeader(AppState.logo, headerText);
            confirmForm.setSubTitle(AppState.strings.lookup("19"));
            confirmForm.onDisplayChanged(confirmForm);
            AppState.display.setCurrent(confirmForm);
          
            return;

        } 
        catch (Exception ex) 
        { 
            confirmForm = null;
        }	    
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. At
        // the call site T is inferred as an unchecked type, so no throws clause is needed.
        throw (T) thrown;
    }
}

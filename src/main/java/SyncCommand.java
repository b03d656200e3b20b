/*
 * Starts a synchronisation. The constructor installs a ReportForm for returnForm and a sync
 * command labelled with string "14". start marks syncing and fires that command through onCommand,
 * which stores the mode, shows a popup leading to nextForm, creates and starts a DownloadContext
 * owned by this form, then releases its fields. The exit keys open the main menu instead. syncing
 * and lastSyncTime are static, so every instance shares them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class SyncCommand extends ActionForm
{
	private MenuScreen          screen;
    private Command        syncCommand;
    /**
     * -1 until the constructor stores the mode.
     */
    private int                 syncMode = -1;
    private ActionForm          nextForm = null;
    private CommandMenu   commandMenu;
    private Command  exitCommand;
    
    public static long lastSyncTime = 0;
    public static boolean syncing = false;
    private Object lock = new Object();

  
  /**
   * Create and Start
   * @param mode
   * @param nextForm
   */
  public SyncCommand( int syncWith, int mode,
                      ActionForm nextForm, ActionForm returnForm )
  {
	  super();
    syncMode = mode;
    this.nextForm = nextForm;
    
    // create a report form
    AppState.report = new ReportForm( returnForm );
    syncCommand   =      new Command( AppState.strings.lookupShort("14"), Command.SCREEN, 1 );
  }
  
  
  public void release()
  {
    nextForm = null;
    syncCommand           = null;
    exitCommand           = null;
    menuCommand           = null;
    commandMenu           = null;
    if( screen != null ) {
      screen.stopScrolling();
    }
    screen = null;
  }

  
  public void start(Object context)
  {
    try
    {
      try
      {
        synchronized( lock ) {

          syncing = true;
          lastSyncTime = System.currentTimeMillis(); 
          // disp is null because the command is fired directly rather than from a screen.
          onCommand( syncCommand, null );
        }
        
      }
      catch (Exception e) 
      {
        throw new IOException( "" + e );
      }
      finally 
      {
        // Runs even on failure, so syncing is true only during start, and lastSyncTime ends as the
        // finish time.
        syncing = false;
        lastSyncTime = System.currentTimeMillis(); 
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow( t );
    }
  }
  
  
  public void onCommand( Command c, Displayable disp )
  {
    try
    {
      if( c == null ) 
        return;
      
      if( c == menuCommand )
      {
        screen.selectGroupItem( screen.getSelectedIndex() );
        screen.repaint();
      }
      else if( c == syncCommand || c == leftAltCommand )
      {
        // ok selected
        AppState.syncMode = syncMode;
        // The sync mode is stored before the dialog is built. The DownloadContext gets this
        // form as owner.
        AppState.popup = new PopupDialog();
        // The popup takes nextForm before release clears the field.
        AppState.popup.showCanvasWithType( nextForm, AppState.strings.lookup("61"), 2 );
        AppState.syncEngine = new DownloadContext( this );
        AppState.syncEngine.start(); // and start DO SYNC
        // Clears the commands, so a repeated key press after this no longer matches any branch.
        release();
      }
      // cancel selected
      else if( c == exitCommand || c == rightAltCommand )
      {
        new MainMenu().start(null);
        release();
      }
    }
    catch( Exception ex )
    {
      TextUtils.log("doSync.commandAction(): " + ex);
    }
  }


public boolean showMessage(String msg) {
	return false;
}

  public void show()
  {
    if( screen != null ) {
      AppState.display.setCurrent( screen );
      screen.onDisplayChanged( this );
    }
    else {
      // With no screen built, show opens the main menu instead.
      TextUtils.log( "doSync.FormEx not iniatilized" );
      new MainMenu().start(null);
    }
  }


public boolean isBusy() {
	return false;
}

  // rethrows a checked exception from a method that does not declare it
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
  {
    throw (T) thrown;
  }
} //doSync class

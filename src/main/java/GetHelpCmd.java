/*
 * Fetches help for one topic. It shows a wait popup with string "39", then posts the number,
 * password, topic and language to the help page, and a Help object for the same topic handles the
 * reply. On failure showMessage opens an error form whose Close key returns to the current screen
 * or to the main menu. start turns checked failures into an IOException and rethrows it unchecked.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class GetHelpCmd extends ActionForm
{
  private MenuScreen          form;
  private String             topic = "";
  
  public GetHelpCmd( String topic )
  {
    this.topic = topic;
  }

  public void release()
  {
    form  = null;
  }
  
  public void start( Object context )
  {
    try 
    {
      HttpClient http = AppState.http;
      try
      {
        AppState.popup = new PopupDialog();
        // The popup is stored in AppState and stays up while the request runs.
        AppState.popup.showCanvas( null, AppState.strings.lookup("39") );
        
        http.setParamNames( new String[] {
                            "mobile", "password", 
                            "key", "lang" } );
        // Values pair with the four names above by position.
        http.setParams( new String[] {
                            AppState.settings.get("NUMBER"),
                            AppState.settings.get("PASSWORD"),
                            topic, AppState.languageId + "" } );

        // Help receives the reply for the same topic.
        http.doRequest( SiteConstants.siteDir + "/help" + SiteConstants.pageExt, new Help( topic ), true, true );
      }
      catch (Exception e) {
        throw new IOException( "getHelp.todo() " + e );
      }
    }
    catch( Throwable t ) {
      throw sneakyThrow( t );
    }
  }
   
  public void show()
  {
  }

  public boolean isBusy() {
	  return false;
  }
  
  public boolean showMessage( String errMsg )
  {
    // A null message is replaced by string "83".
    if( errMsg == null ) { errMsg = AppState.strings.lookup("83"); }
    showErrorScreen( errMsg );
    return true;
  }
  
  public void onCommand( Command c, Displayable disp )
  {
    try
    {
      if( c == null )
        return;
      
      // To exit help form
      if( form != null && getShownFormId() == form.hashCode() ) 
      {
        try {
          AppState.currentScreen.show();
        } catch (Exception e) {
          // Used when the current screen cannot be shown again.
          new MainMenu().start(null);
        }
        release();
      }
    }
    catch( Exception ex ) {
      TextUtils.log( "getHelp.commandAction(): " + ex );
    }
  }
  
  
  private void showErrorScreen( String msg )
  {
    try 
    {
      // The form sits over the current displayable, with the error icon and string "8" on the
      // close key.
      form = new MenuScreen( this, AppState.display.getCurrent(),
                         TextUtils.loadIcon( "/icons/errb.png" ), msg, "", AppState.strings.lookupShort("8") );
      form.setHeader( AppState.logo, AppState.strings.lookup("0") );
      // The subtitle is string "10", where the agreement form uses "11".
      form.setSubTitle( AppState.strings.lookup("10") );
      form.onDisplayChanged( form );
      AppState.display.setCurrent( form );
    } 
    catch (Exception e) {
      form = null;
    }
  }

  // rethrows a checked exception from a method that does not declare it
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
  {
    // T is erased, so the original throwable is thrown unchanged without being declared.
    throw (T) thrown;
  }
  
} // getHelp Class

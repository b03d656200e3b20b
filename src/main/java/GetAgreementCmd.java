/*
 * Asks the server's command page for the agreement. AgreementScreen handles the reply, or
 * SplashScreen when only acceptance is checked. showMessage shows an error form with a Close key.
 * onCommand on that form returns to the current screen, or to the main menu if that fails.
 * Failures in start become IOExceptions, which sneakyThrow lets out of a method that declares
 * none.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class GetAgreementCmd extends ActionForm
{
	private MenuScreen          form;
    private boolean            agreeOnly;

public GetAgreementCmd( boolean agreeOnly )
  {
    this.agreeOnly = agreeOnly;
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
        http.setParamNames( new String[] {
                            "mobile", "password", "cmdID", "key",
                            "lang", "page", "rows", "agreeonly" } );
        http.setParams( new String[] {
                        AppState.settings.get("NUMBER"),
                        AppState.settings.get("PASSWORD"),
                        "4", "10",
                        AppState.languageId + "", "1", "0", agreeOnly ?"1":"0" } );
        
        ActionForm next;
        if (!agreeOnly){
          next = new AgreementScreen();
        } else {
          next = new SplashScreen(true, true); //check agreement only
        }
        http.doRequest( SiteConstants.siteDir + "/command.ashx", next, true, true );
      }
      catch (Exception e) {
        throw new IOException( "getAgreement.doRequest(): " + e );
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
    if( errMsg==null ) 
      { errMsg = AppState.strings.lookup("28"); }
    showErrorScreen( errMsg );
    return true;
  }
  
  public void onCommand( Command c, Displayable disp )
  {
    try
    {
      if( c == null )
        return;
      
      // Reacts only while its own error form is the one shown, comparing by hashCode.
      if( form != null && getShownFormId() == form.hashCode() ) 
      {
        try {
          AppState.currentScreen.show();
        } catch (Exception e) {
          // Falls back to the main menu when the current screen cannot be shown.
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
      // The form sits over the current displayable, with the error icon, the message, and string
      // "8" on the close key.
      form = new MenuScreen( this, AppState.display.getCurrent(),
                         TextUtils.loadIcon( "/icons/errb.png" ), msg, "", AppState.strings.lookupShort("8") );
      form.setHeader( AppState.logo, AppState.strings.lookup("0") );
      form.setSubTitle( AppState.strings.lookup("11") );
      form.onDisplayChanged( form );
      AppState.display.setCurrent( form );
    } 
    catch( Exception ex ) {
      form = null;
    }
  }

  // rethrows a checked exception from a method that does not declare it
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
  {
    // The cast to T is erased at run time, and Java infers T as an unchecked type at the call, so
    // the original throwable passes through unchanged.
    throw (T) thrown;
  }
}

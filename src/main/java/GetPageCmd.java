/*
 * Fetches a page by filling the shared AppState.http client and handing its reply to
 * ServerResponseForm, while a wait popup shows. If building the request throws, showMessage puts
 * up an error screen, kept in form. onCommand later leaves that screen for the current screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Requests one page of the terms text: command.ashx with cmdID 4, key 11, the page number and
 * agreeonly 0. The reply goes to a ServerResponseForm with the same page and mode; mode tells it
 * where Back leads (0 main menu, 1 the media subscription question, 2 the agreement).
 */
public class GetPageCmd extends ActionForm
{
  /**
   * The error screen from showErrorScreen; null when none is shown or after release.
   */
  private MenuScreen form;
  private int page;
  private int mode;

  public GetPageCmd( int page, int mode )
  {
    this.page = page;
    this.mode = mode;
  }

  public void release()
  {
    form = null;
  }

  public void start( Object context )
  {
    try
    {
      HttpClient http = AppState.http;
      AppState.popup = new PopupDialog();
      AppState.popup.showCanvas( null, AppState.strings.lookup("39") );

      http.reset();
      // Names and values are paired by position, so both arrays must keep the same order and
      // length (eight each).
      http.setParamNames( new String[] {
                          "mobile", "password", "cmdID", "key",
                          "lang", "page", "rows", "agreeonly" } );
      http.setParams( new String[] {
                      AppState.settings.get("NUMBER"),
                      AppState.settings.get("PASSWORD"),
                      "4", "11",
                      AppState.languageId + "", page + "", "0", "0" } );
      http.doRequest( SiteConstants.siteDir + "/command.ashx", new ServerResponseForm( page, mode ), true, true );
    }
    catch( Exception e ) {
      TextUtils.log( "GetPageCmd.start(): " + e );
      // A null message makes showMessage use the text of string "28".
      showMessage( null );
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
    if( errMsg == null ) { errMsg = AppState.strings.lookup("28"); }
    showErrorScreen( errMsg );
    return true;
  }

  public void onCommand( Command c, Displayable disp )
  {
    try
    {
      if( c == null )
        return;

      // Only acts while the error screen is the one displayed; commands for any other screen are
      // ignored.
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
      TextUtils.log( "GetPageCmd.onCommand(): " + ex );
    }
  }

  private void showErrorScreen( String msg )
  {
    try
    {
      form = new MenuScreen( this, AppState.display.getCurrent(),
                         TextUtils.loadIcon( "/icons/errb.png" ), msg, "", AppState.strings.lookupShort("8") );
      form.setHeader( AppState.logo, AppState.strings.lookup("0") );
      form.setSubTitle( AppState.strings.lookup("11") );
      form.onDisplayChanged( form );
      AppState.display.setCurrent( form );
    }
    catch( Exception ex ) {
      // Left null, so onCommand ignores later commands.
      form = null;
    }
  }
}

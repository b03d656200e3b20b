/*
 * Collects Commands for an owner canvas and either attaches them straight to the parent
 * Displayable on BlackBerry or, elsewhere, lists them in a MenuScreen that showMenu opens.
 * setSoftKeys builds the owner's soft-key Commands, either the left/right pair or the
 * left/centre/right set. showMenu gives the list a second CommandMenu whose owner is this one, so
 * its Select and Close keys come back through onCommand. That method returns to the parent and
 * forwards the chosen entry to the owner.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class CommandMenu extends HandsetCanvas
{
  /**
   * Built by showMenu. onCommand reads its selected index, so a Select before showMenu throws, and
   * the exception is swallowed.
   */
  private MenuScreen          form;
  private final HandsetCanvas owner;
  private final Displayable                 parent;    
  
  /**
   * Kept in insertion order without repeats by identity. Row i of the menu shows element i.
   */
  public final Vector commands = new Vector();

  /**
   * English defaults, kept when no string table is loaded.
   */
  private String selectLabel = "Select";
  private String closeLabel  = "Close";
  private String optionsLabel  = "Options";

  /**
   * Create a menu of Commands for owner
   * @param owner
   */
  public CommandMenu( HandsetCanvas owner, Displayable parent )
  {
	super();
    this.owner       = owner;
    this.parent = parent; 
    loadLabels();
  }

  
  private void loadLabels()
  {
    if( AppState.strings != null ) {
      selectLabel = AppState.strings.lookupShort("7");
      closeLabel  = AppState.strings.lookupShort("8");
      optionsLabel = AppState.strings.lookupShort("6");
    }
  }
  
  
  /**
   * Handles the Select and Close keys of the menu screen opened by showMenu.
   */
  public void onCommand( Command c, Displayable disp )
  {
    try
    {
      if( c == rightAltCommand )
      {
        // To return to owner form 
        AppState.display.setCurrent( parent );
      }
      else if( c == menuCommand || c == leftAltCommand )
      {
        // The parent is restored before the owner is called, so any screen the owner shows in
        // reply is not replaced afterwards.
        AppState.display.setCurrent( parent );
        // get selected index of owner commands
        int selectedIndex = form.getSelectedIndex();
        owner.onCommand( (Command) commands.elementAt(selectedIndex), parent );
      }
    }
    catch( Exception ex )
    {
    }
  }

  
  /**
   * Failures, such as a command the parent never had, are ignored.
   */
  private void removeFromDisplay( Command c )
  {
    try
    {
      parent.removeCommand( c );
    }
    catch (Exception e) {}
  }

  
  /**
   * On other platforms the command is only shown once showMenu lists it.
   */
  public final void addCommand( Command c )
  {
    // Check the same command 
    int n = commands.size();
    for (int i=0; i<n; i++)
    {
      if( commands.elementAt(i) == c ) {
        return;
      }
    }
    // add command and present it in the displayable on BB
    commands.addElement(c);
    if( isBlackBerry ) {
      parent.addCommand( c );
    }
  }
  
  
  public final void removeCommand( Command c )
  {
    commands.removeElement(c);
    if( isBlackBerry ) {
      removeFromDisplay(c); // remove c from the Displayable
    }
  }
  

  /**
   * Removes all displayed commands of owner
   */
  public final void detachCommands()
  {
    // Removal from the parent is tried on every platform, not just BlackBerry.
    int n = commands.size();
    for (int i=0; i<n; i++)
    {
      removeFromDisplay( (Command) commands.elementAt(i) );
    }
    
    if( owner.menuCommand != null )
    {
      removeFromDisplay( owner.menuCommand );
    }
    if( owner.leftCommand != null )
    {
      removeFromDisplay( owner.leftCommand );
    }
    if( owner.rightCommand != null )
    {
      removeFromDisplay( owner.rightCommand );
    }
    if( owner.leftAltCommand != null )
    {
      removeFromDisplay( owner.leftAltCommand );
    }
    if( owner.rightAltCommand != null )
    {
      removeFromDisplay( owner.rightAltCommand );
    }
    if( owner.fireCommand != null )
    {
      removeFromDisplay( owner.fireCommand );
    }
    // The six soft keys are cleared after removal, so the next setSoftKeys starts from none.
    owner.menuCommand = null;
    owner.leftCommand = null;
    owner.rightCommand = null;
    owner.leftAltCommand = null;
    owner.rightAltCommand = null;
    owner.fireCommand = null;
    commands.removeAllElements();
  }

  
  /**
   * Display command menu 
   */
  public final void showMenu()
  {
	// BlackBerry already holds every command on the parent's own menu.
	if (isBlackBerry){return;}
	  
	int n = commands.size();
    String[] labels = new String[n];
    Image[] images  = new Image[n];
    for( int i=0; i<n; i++ ) {
      Command c = (Command)commands.elementAt(i);
      labels[i] = c.getLabel();
      images[i] = TextUtils.loadIcon( "/icons/empty-image-1px.png" );
    }
    form    = new MenuScreen( this, images, labels );
    // Must be set before the nested setSoftKeys call, whose Select key depends on it.
    menuCommand   = new Command( selectLabel, Command.SCREEN, 1 );
    // Trace: left is "" and the new menu has no commands, so leftAltCommand becomes Select and
    // rightAltCommand becomes Close, both on this object.
    new CommandMenu( this, form ).setSoftKeys( "", null, closeLabel, false );

    form.onDisplayChanged( this );

    AppState.display.setCurrent( form );
  }
  
  /**
   * menuCommand is left untouched in both modes.
   */
  private void clearSoftKeys( boolean bodyFlag )
  {
    if( bodyFlag ) 
    {
      owner.leftCommand = null;
      owner.rightCommand = null;
    }
    else
    {
      owner.rightAltCommand = null;
      owner.fireCommand = null;
      owner.leftAltCommand = null;
    }
  }
  
  
  /**
   * Change soft keys buttons at runtime
   * @param left - string text
   * @param center - string text
   * @param right - string text
   * @param bodyType
   */
  public final void setSoftKeys( String left, String center, String right, 
                                 boolean bodyType )
  {
    // in case of duplicates the last will be used
    left   = left.trim();
    // left and right must not be null; center may be.
    right  = right.trim();
    center = center == null ? "" : center.trim();
    
    int leftType = isBlackBerry ? Command.OK : Command.STOP;
    int rightType = isBlackBerry ? Command.BACK : Command.OK;
    int centerType = Command.SCREEN; 
    
    clearSoftKeys( bodyType );
    
    if( bodyType )
    {
      if( isBlackBerry ) {
        // For example, left "Exit" with right "" gives the left key type BACK.
        if( (left.length()>0) && (right.length()>0) ) // the 2 keys BB BODY menu 
             { leftType = Command.OK; }
        else { leftType = Command.BACK;}                // exit  
      }
      // An empty label produces no Command for that key.
      if( left.length()>0 ) {
        owner.leftCommand = new Command( left, leftType, 0 );
      }
      if( right.length()>0 ) {
        owner.rightCommand = new Command( right, rightType, 0 );
      }
      if( isBlackBerry ) {
        if( owner.leftCommand!=null )  parent.addCommand(owner.leftCommand);
        if( owner.rightCommand!=null ) parent.addCommand(owner.rightCommand);
      }
    }
    else
    {
      if( center.length()>0 ) 
      {
        owner.fireCommand = new Command( center, centerType, 0 );
      }
      if( right.length()>0 ) 
      {
        owner.rightAltCommand = new Command( right, rightType, 0 );
      }
      // For example, a set menuCommand with no commands and left "" gives a Select key, which the
      // later branches keep.
      if( owner.menuCommand != null && commands.size() == 0 && left.length() <= 0 )
      {
        owner.leftAltCommand = new Command( selectLabel, leftType, 0 );
      }
      // Any listed command overrides the left text; two commands and left "Back" give the label
      // Options.
      if( commands.size() > 0 )
      {
          owner.leftAltCommand = new Command( optionsLabel, leftType, 0 );
      }
      else if( left.length() > 0 ) 
      {
        owner.leftAltCommand = new Command( left, leftType, 0 );
      }
      // add BB BODY menu    
      if( isBlackBerry ) {
        if( owner.leftAltCommand!=null )  parent.addCommand( owner.leftAltCommand );
        if( owner.fireCommand!=null )     parent.addCommand( owner.fireCommand );
        if( owner.rightAltCommand!=null ) parent.addCommand( owner.rightAltCommand );
      }
    }
  }
  
} // action menu class

/*
 * Drives the application's main menu. start adjusts some stored settings and builds a four-row
 * MenuScreen with icons and "<n>=" labels. It wraps that screen in a CommandMenu, shows it and
 * records itself as AppState.currentScreen. onCommand matches soft-key and menu commands by
 * identity and opens other screens, usually calling release afterwards. It can also put up an
 * alert or exit-confirm dialog and tells them apart by the hashCode of the form currently shown.
 * handleMenuChoice turns the selected row number into a sync, media or profile, restore or backup
 * operation.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class MainMenu extends ActionForm 
{   
    // forms ///////////////////////
    private MenuScreen mainForm = null;
    /**
     * Non-null only while its dialog exists. onCommand compares its hashCode with getShownFormId
     * to decide which dialog a command belongs to.
     */
    private MenuScreen alertForm = null;
    private MenuScreen exitConfirmForm = null;
    
    /**
     * Built in buildMenu around mainForm, so it exists only after buildItems has run.
     */
    private CommandMenu commandMenu = null;
    private Command aboutCommand;
    private Command helpCommand;
    private Command termsCommand;
    private Command languageCommand;
    private Command upgradeCommand;
    private Command exitCommand; 
    
    public MainMenu()
    {
    }
    
    /**
     * Clears every command and form reference so that, after another screen takes over, identity
     * checks in onCommand can no longer match this menu's commands. Scrolling is stopped before
     * mainForm is dropped.
     */
    public final void release()
    {
        menuCommand = null;
    	
        aboutCommand = null;
        helpCommand = null;
        termsCommand = null;
        languageCommand = null;
        upgradeCommand = null;
        exitCommand = null; 
        commandMenu = null;
     
        alertForm = null;
        exitConfirmForm = null;
        
        if(mainForm!=null)
            mainForm.stopScrolling();
        
        mainForm = null;
    }
    
    private void buildItems()
    {
        // Both arrays hold four rows. Each label starts with "<n>=" (1 to 4) so that
        // handleMenuChoice can read n back from the selected cell.
        String[] text 	= new String[4];
        Image[] icons  	= new Image[4];
    	
        text[0]  = "1=" + TextUtils.getKeyPart(AppState.strings.lookup("2"));
        icons[0] = TextUtils.loadIcon("/icons/mSyncBackup.png");
        
        text[1] = "2=" + TextUtils.getKeyPart(AppState.strings.lookup("3"));
        icons[1] = TextUtils.loadIcon("/icons/mAttachFiles.png");
    	
        text[2] = "3=" + TextUtils.getKeyPart(AppState.strings.lookup("4"));
        icons[2] = TextUtils.loadIcon("/icons/mExplore.png");
        
        text[3] = "4=" + TextUtils.getKeyPart(AppState.strings.lookup("5"));
        icons[3] = TextUtils.loadIcon("/icons/mSettings.png");
        
        // The form must exist before buildMenu runs, because the CommandMenu is built around
        // mainForm.
        mainForm = new MenuScreen(this);	
        mainForm.addRows(icons,text);
        
        mainForm.showValuesOnly();
        mainForm.setHeader( AppState.logo, AppState.strings.lookup("0"));
        // The subtitle is string "1", a colon and the LAST_BACKUP setting. The alert and exit
        // dialogs repeat it so the header stays the same across screens.
        mainForm.setSubTitle(AppState.strings.lookup("1") + ": " +  AppState.settings.get("LAST_BACKUP"));
        
        buildMenu();     
    }
        
    public final CommandMenu buildMenu()
    {
        // create menu items
        backCommand     = new Command("", Command.SCREEN, 0x62);
        // menuCommand is the OK command, and onCommand routes it to handleMenuChoice, which acts
        // on the highlighted row.
        menuCommand     = new Command(AppState.strings.lookup("7"),  Command.OK, 1);
        aboutCommand  = new Command(AppState.strings.lookup("9"),  Command.SCREEN, 1);
        helpCommand     = new Command(AppState.strings.lookup("10"), Command.SCREEN, 2); 
        termsCommand   = new Command(AppState.strings.lookup("11"), Command.SCREEN, 3); 
        languageCommand = new Command(AppState.strings.lookup("12"), Command.SCREEN, 4); // select Language menu item
        upgradeCommand    = new Command(AppState.strings.lookup("13"), Command.SCREEN, 5);
        exitCommand     = new Command(AppState.strings.lookup("14"), Command.SCREEN, 6);
 
        commandMenu = new CommandMenu(this, mainForm);
        // The menu holds about, help, terms, language and exit in that order of adding.
        // upgradeCommand is created above but not added here.
        commandMenu.addCommand(aboutCommand);
        commandMenu.addCommand(helpCommand);
        commandMenu.addCommand(termsCommand);
        commandMenu.addCommand(languageCommand);
        commandMenu.addCommand(exitCommand); 

        commandMenu.setSoftKeys("", null, "", false);
        
        return commandMenu;     
    }
    
    public final void start(Object parameter)
    {
        try
        {
            // Only a non-English language touches login data. When rememberLogin is false, the
            // stored NUMBER and PASSWORD are blanked, and SAVE_DATA mirrors rememberLogin either
            // way. English leaves all three settings untouched.
            if(AppState.languageId != AppState.LANG_EN)
            {
                if(!AppState.rememberLogin)
                {
                    AppState.settings.set("NUMBER", "");
                    AppState.settings.set("PASSWORD", "");       
                }
            
                AppState.settings.setBoolean("SAVE_DATA", AppState.rememberLogin); 
            }
            
            // FIRST_RUN is cleared each time the main menu starts.
            AppState.settings.setBoolean("FIRST_RUN", false);
        
            FilesListForm.resetCounters();
            
            // Stops scrolling on any earlier form before buildItems replaces mainForm with a new
            // one.
            if(mainForm != null)
                mainForm.stopScrolling();
                
            this.buildItems();
            
            this.show();
            // currentScreen is updated only after show returns. If building or showing throws, the
            // catch logs the error and currentScreen keeps its old value.
            AppState.currentScreen = this;
            
            return;
        }
        catch(Exception ex)
        {
            TextUtils.log("MainMenu.todo(): " + ex);  
        }
    }
    
    public final void show() 
    { 
        // A null mainForm means start was never completed on this instance. In that case a fresh
        // MainMenu is started, which builds its own form, while this instance stays unbuilt.
        if(mainForm != null)
        {
            AppState.display.setCurrent(mainForm);
            mainForm.onDisplayChanged(this);
        }
        else
        {
            TextUtils.log("MainMenu.FormEx not iniatilized");
            
            new MainMenu().start(null);
        }
    }
    
    /**
     * Always returns true. A null msg falls back to string "28".
     */
    public final boolean showMessage(String msg)
    {
        // The text is still passed through showAlert, which looks it up in the string table before
        // display.
        showAlert(TextUtils.loadIcon("/icons/errb.png"), ((msg==null) ? AppState.strings.lookup("28") : msg));
        return true;
    }

    public final boolean isBusy()
    { 
        // Main Menu never busy
        return false;
    }
     
    /**
     * Creates a one-button dialog over the current displayable: left soft key labeled with short
     * string "18", right key empty. The message is first looked up in the string table.
     */
    public final void showAlert(Image img, String msg)
    {
        try
        {
            alertForm = new MenuScreen(this, AppState.display.getCurrent(), img, AppState.strings.lookup(msg), AppState.strings.lookupShort("18"), "");
            alertForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
            alertForm.setSubTitle(AppState.strings.lookup("1") + ": " +  AppState.settings.get("LAST_BACKUP"));
    
            // The dialog is registered with itself before it becomes current, so getShownFormId
            // can match alertForm once commands arrive.
            alertForm.onDisplayChanged(alertForm);
            AppState.display.setCurrent(alertForm);
        } 
        catch (Exception ex) 
        { 
            // Clearing the field on failure keeps the alert branch of onCommand from matching a
            // dialog that was never shown.
            alertForm = null;
         }	    
    }
  
    /**
     * Exit confirmation with two soft keys, labels "16" and "17". In onCommand the right key returns to
     * the menu and the left key ends the application.
     */
    private void showExitConfirm() 
    {
        try
        {
            // The dialog's left key is labeled with string "16" and its right key with string
            // "17". Those keys are the leftCommand and rightCommand that onCommand tests while
            // this form is shown.
            exitConfirmForm = new MenuScreen(this, AppState.display.getCurrent(), 
                    TextUtils.loadIcon("/icons/infb.png"), AppState.strings.lookup("15"),
                    AppState.strings.lookup("16"), AppState.strings.lookup("17"));
            exitConfirmForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
            exitConfirmForm.setSubTitle(AppState.strings.lookup("1") + ": " +  AppState.settings.get("LAST_BACKUP"));

            exitConfirmForm.onDisplayChanged(exitConfirmForm);
            AppState.display.setCurrent(exitConfirmForm);
            return;
        } 
        catch (Exception ex) 
        { 
            // As with the alert, a failed dialog leaves the field null so no command is routed to
            // it.
            exitConfirmForm = null;
        }	  
    }

    /**
     * Known commands are matched by identity first. Anything else reaches the dialog branches,
     * which decide by comparing getShownFormId() with the dialog's hashCode(), so only the dialog
     * that is current reacts.
     */
    public final void onCommand(Command command, Displayable displayable) 
    {
        try
        {
            if(command == null) 
                 return;

            // The left alternative soft key only opens the command menu. The chosen menu entry
            // then comes back through onCommand as its own command.
            if(command == leftAltCommand)
            {
                commandMenu.showMenu();
            }
            else if(command == exitCommand)
            {
                 // Exit never quits at once. It first shows the confirm dialog, and the quit
                 // happens in the exitConfirmForm branch below.
                 showExitConfirm();
            }
            else if(command == menuCommand)
            {
                 handleMenuChoice();
            }
            else if(command == backCommand)
            {
                 showAlert(TextUtils.loadIcon("/icons/infb.png"), "This client is dedicated to my dear and very patient wife.");
            }
            else if(command == aboutCommand)
            {
                 // version of app on alert   
                 showAlert(TextUtils.loadIcon("/icons/infb.png"), AppState.buildVersionText());
            }
            else if(command == helpCommand)
            {
                 new GetHelpCmd("").start(null);
            }
            else if(command == termsCommand)
            {
                 // show advanced menu
                 new GetPageCmd(1, 0).start(null);
            }
            else if(command == languageCommand)
            {
                new LanguageForm().start(null);
                // The language screen is started before release, so the display switches first and
                // this menu then drops its references.
                release();
            }  
            else if(command == upgradeCommand)
            {
                // the close item has no action here
            }
            else if(alertForm != null && this.getShownFormId() == alertForm.hashCode())
            {              
                 // Any command that arrives while the alert is shown dismisses it by starting a
                 // fresh MainMenu, which rebuilds the form and subtitle, then releasing this one.
                 new MainMenu().start(null);
                 release();
            }
            else if(exitConfirmForm != null && this.getShownFormId() == exitConfirmForm.hashCode())
            {
                if(command == rightCommand)
                {
                    exitConfirmForm = null;
                    show();
                }
                else if(command == leftCommand)
                {
                    //end of life
                    AppState.midlet.destroyApp(false);
                    AppState.midlet.notifyDestroyed();
                }             
                
                // Both dialog keys are cleared after any command reaches this dialog, so a later
                // dialog cannot match stale key commands.
                rightCommand = null;
                leftCommand =null;
            }
            
            return;
           
        }
        catch(Exception ex)
        {
            // Exceptions are logged and swallowed, so a failing command leaves the current screen
            // as it is.
            TextUtils.log("MainMenu.CommandAction(): " + ex);   
        }
    }
    
    /**
     * index comes from the selected row's "<n>=" prefix. Values outside 1..4 fall through the
     * switch and do nothing. itemTypes is the stored ITEM_TYPES setting.
     */
    private void handleMenuChoice()
    {
        // For a highlighted row "3=<label>", the key part "3" gives index 3, which selects the
        // restore case below.
        int index = TextUtils.parseIntSafe(TextUtils.getKeyPart(mainForm.getSelectedCellText(1)));
        int itemTypes = TextUtils.parseIntSafe(AppState.settings.get("ITEM_TYPES"));
        
        switch(index)
        {
            case 1: // sync now
            {
                // Starts the sync and passes this menu and a fresh MainMenu to the command.
                // Progress text is only pushed to a popup that already exists.
                new SyncCommand(0, 12, this, new MainMenu()).start(null);
                
                //update progress UI
                if(AppState.popup != null)
                {
                   // Status text depends on SyncFlags.hasHighFlags(itemTypes). Progress is updated
                   // only when a popup exists.
                   AppState.popup.updateMessage(AppState.strings.lookup( SyncFlags.hasHighFlags(itemTypes) ? "62" : "61"));
                   AppState.popup.updateMessage(AppState.strings.lookup("67"));
                }
            }
            break;
                
            case 2: // media gallery or flags
            {
                // Service level 2 opens the media folder picker. Any other value opens the profile
                // operation form with the stored flags plus 0x40, 0x80 and 0x100 ORed in.
                if(AppState.serviceLevel != 2)
                {
                   // Example: a stored ITEM_TYPES of 5 is passed on as 5 | 0x1C0 = 0x1C5 (453).
                   // The new form is started before this menu is released.
                   new ProfileOperationForm(ProfileOperationForm.FLAG_CONFIRM|ProfileOperationForm.FLAG_NEW_NUMBER, itemTypes | 0x40 | 0x80 | 0x100)
                       .start(null);
                   release();
                }
                else
                {
                    // run folder
                    new MediaSelectForm(0).start(null);
                    release(); 
                }
            }
            break;
            
            case 3: // restore
            {
                // The USE_RESTORE_OP app property defaults to "1". Only the exact text "1" opens
                // the restore selection form. Any other value restores at once with the default
                // mask.
                boolean multiRestore = TextUtils.getAppPropertyOr("USE_RESTORE_OP", "1").equals("1");
                
                if(multiRestore)
                {   
                    new RestoreForm().start(null);
                    release();
                }
                else 
                {
                    // restoreMask is a static field on RestoreForm, so it must be set before the
                    // SyncCommand is started.
                    RestoreForm.restoreMask = SyncFlags.defaultPacked();
                    
                    new SyncCommand(0, 36, this, new MainMenu()).start(null);
                    
                    //update progress UI
                    if(AppState.popup != null)
                    {
                        AppState.popup.updateMessage(AppState.strings.lookup("63"));
                        AppState.popup.updateMessage(AppState.strings.lookup("67"));
                    }
                }
            }
            break;
                    
            case 4:
            {
                // Row 4 opens the backup settings operation, and this menu is released right after
                // it starts.
                new BackupOp().start(null);
                release();
            }
            break;      
        }
    }
}

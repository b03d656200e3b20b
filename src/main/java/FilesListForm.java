/*
 * Lists the media files found under a set of folder paths as a markable menu, and lets the user
 * mark files for syncing, start a sync or go back to the media type chooser. start builds one
 * ItemGroup from FileFinder results filtered by the type's extensions, and each item's text holds
 * the full path before '=' and the file name after it. An item's state is 0 when unmarked, 1 when
 * marked, or 2 when the file matches a store record with state 1, and the toggles never change
 * state 2. Marks are mirrored in the shared AppState.selectedFiles vector and in per-type counters
 * in MediaSelectForm, which updateCount keeps in step. listForm and itemGroup are created only by
 * start, so the toggles and command handling depend on it having run.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class FilesListForm extends ActionForm {

	public final void release() {
		// The scroller is stopped before listForm is dropped. After release, show finds no list
		// and falls back to the main menu.
		if (listForm != null)
			listForm.stopScrolling();
		
		commandMenu = null;  
		backCommand = null;  
	    syncCommand = null;
	    markCommand = null;
	    unmarkCommand = null;
		menuCommand = null;
		
		paths = null;
		title = null;
		icon = null;
		alertForm = null;
		itemGroup = null;
		listForm = null;		
	}
	
	public FilesListForm(  Vector paths, Image icon, String title, int mode, String footer, int type  ) {
		this.paths  = paths;
		this.title = title;
		this.mode = mode;
		this.footer = footer;
		this.type = type;
		
		// Type 1 gets the audio icon and type 2 the video icon, and any other type gets the
		// picture icon.
		switch (type) {
		case 1: 	this.icon  = TextUtils.loadIcon( "/icons/Audio.png" );  break;
		case 2: 	this.icon  = TextUtils.loadIcon( "/icons/Video.png" );  break;
		default: this.icon  = TextUtils.loadIcon( "/icons/Picture.png" );
		}
		
	}
	
	private MenuScreen listForm;
	private MenuScreen alertForm;
	private ItemGroup itemGroup;
	private CommandMenu commandMenu;             
	private Command syncCommand;
	private Command backCommand;
	private Command markCommand;
	private Command unmarkCommand;
	private Command markAllCommand;
	private Command unmarkAllCommand;
	
	private Vector paths; 			
	private String title; 			
	private final String footer;	
	private Image icon; 
	/**
	 * type chooses the icon, the extension filter and which MediaSelectForm counter changes. Mode
	 * 0 turns on the store check in start, and mode is passed on to MediaSelectForm and
	 * SyncCommand.
	 */
	private int type = -1; 			
	private final int mode;
 
	public final void start(Object e) {
 
		try {
			// Only the first file store is consulted. With no stores, fileStore stays null and the store
			// check below is skipped.
			ListInfo fileStore = (FolderList.fileDbs != null)  ? FolderList.fileDbs[0] : null;
			 
			String extensions = "*";
			listForm = new MenuScreen(this);
			
			if (paths == null)
				throw new IOException("Paths vector not initialized");
			
			itemGroup = new ItemGroup(1);
			
			for (int i = 0, len = paths.size(); i < len; i++) {
 
				String path = (String) paths.elementAt(i);
				// The filter depends only on type, so it is the same for every path. A type other
				// than 0, 1 or 2 keeps "*".
				switch (type) {
				case 0: extensions = FileRoots.imageExtensions();  break;
				case 1: extensions = FileRoots.audioExtensions();  break;
				case 2: extensions = FileRoots.videoExtensions();  break;
				}
				
				Vector files = FileFinder.findFiles(path, extensions, true, true, true);
				
				for (int x = 0; x < files.size(); x++) {
					String file = (String) files.elementAt(x);

					int state = 0, background = MenuScreen.themeBackground;
					boolean inStore = false;
					// In mode 0 each file is compared against every store record, which is a
					// linear scan for each file. A title match with record state 1 sets state 2.
					if (mode == 0 &&  fileStore != null) {
						 
						for (int f = 0; f < fileStore.items.size(); f++) {
							ItemId record = (ItemId) fileStore.items.elementAt(f);
							if (file.equals(record.title) && record.state == 1) {
								inStore = true;
								state = 2;
								break;
							}
						}
					}

					if (!inStore)
							for (int k = 0; k < AppState.selectedFiles.size(); k++) {
								if (file.equals(AppState.selectedFiles.elementAt(k))) {
									state = 1;
									break;
								}
							}
						// This runs for every file; only the selection scan above depends on
						// inStore. The path is read back later with TextUtils.getKeyPart.
						itemGroup.addItem( icon, file + '=' + FileFinder.getFileName(file),
								state, MenuScreen.themeGradient, background);
				}
			}
 
			listForm.addGroup(itemGroup);			
			listForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			listForm.setSubTitle(this.title);		
			listForm.requestScroll();				
			listForm.showValuesOnly();			
			
			// createMenu must come after the group is added, because applyCommands decides which
			// commands to offer from listForm's item count.
			createMenu();
			updateFooter();
			show();
		    
		} catch (Exception ex) {
			TextUtils.log("FilesList.todo(): " + ex);
			showInfo((ex instanceof SecurityException) ? TextUtils.loadIcon("/icons/errb.png") : TextUtils
					.loadIcon("/icons/infb.png"), (ex instanceof SecurityException) ? AppState.strings.lookup("25")
					: AppState.strings.lookup("27"));
		}

	}
	 
	
    public final CommandMenu createMenu() {
		commandMenu = new CommandMenu( this, listForm );
		// menuCommand is rebuilt by applyCommands anyway. Mark and mark-all share priority 3, and
		// unmark and unmark-all share priority 4.
		menuCommand = new Command(AppState.strings.lookup("7"), Command.SCREEN, 0);    
		syncCommand = new Command(AppState.strings.lookup("23"), Command.SCREEN, 2);
		markCommand = new Command(AppState.strings.lookup("29"), Command.SCREEN, 3);
		unmarkCommand = new Command(AppState.strings.lookup("30"), Command.SCREEN, 4);
		markAllCommand = new Command(AppState.strings.lookup("31"), Command.SCREEN, 3);
		unmarkAllCommand = new Command(AppState.strings.lookup("32"), Command.SCREEN, 4);
	    backCommand = new Command(AppState.strings.lookup("8"), Command.BACK, 6);
	    applyCommands();	    
	    
	    return commandMenu;
		}


	// the item commands are only offered while the list has entries
	private void applyCommands() {
		// The menu is rebuilt from scratch each time, so the sync entry appears only while at
		// least one file is selected.
		commandMenu.detachCommands();
		// With an empty list menuCommand is null, so onCommand never matches it.
		if (listForm.updateItemCount() <= 0)
			menuCommand = null;
		else {
			menuCommand = new Command(AppState.strings.lookup("7"), Command.SCREEN, 0);

			if (AppState.selectedFiles.size()  > 0) 			commandMenu.addCommand(syncCommand);
			commandMenu.addCommand(markCommand);
			commandMenu.addCommand(unmarkCommand);
			commandMenu.addCommand(markAllCommand);
			commandMenu.addCommand(unmarkAllCommand);
 		}
		
		// The left soft key label is empty, and the right soft key shows the back label.
		commandMenu.setSoftKeys("", null, backCommand.getLabel(), false);
	}

	// shows the size of the selected file in the footer
	private void updateFooter() {
		if ( listForm != null ) {
			int sel = 0, size = 0;
			try {
				// Converts the screen index to a group index, e.g. selected 5 with startIndex 1
				// gives item 4. An empty group gives -1 and a blank footer.
				sel = listForm.getSelectedIndex() - itemGroup.startIndex;
				if (itemGroup.items.size() < 1)
					sel = -1;

				if (sel < 0)
					listForm.setFooter(null, "");
				else {
					// The path part of the item text is read back so the size can be looked up
					// from the file itself.
					String path = TextUtils.getKeyPart(itemGroup.getText(sel));
					size = FileFinder.getFileSize(path);
					listForm.setFooter(null, AppState.strings.lookup("33") + ": " + TextUtils.formatSize(size, true));
				}
			} catch (Exception e) {
				TextUtils.log("FilesList.setFooter: " + e);
				listForm.setFooter(null, "");
			}
			listForm.repaint();
		}
	}

	public final void show()  {
		if (listForm != null)
    	{
    		AppState.display.setCurrent( listForm );  
    		listForm.onDisplayChanged(this);
    		
    		// With nothing selected, every state-1 item is unmarked. The counters stay as they are
    		// because toggleAll skips the vector and counter work while the vector is empty.
    		if (AppState.selectedFiles  == null || AppState.selectedFiles .size() <= 0)
    		  toggleAll(false);
    	}
		else
    	 {
    		TextUtils.log("FileList.FormEx not iniatilized");
    		// Without a list there is nothing to show, so the app returns to the main menu.
    		new MainMenu().start(null); 
    	 }
    }
	
	public final boolean showMessage(String msg) {
		// A null message falls back to string "28".
		showInfo(TextUtils.loadIcon("icons/errb.png"), (msg != null) ? msg : AppState.strings.lookup("28"));
		return true;
	}
 
	public final boolean isBusy() {
		return false;
	}

	public final void keyReleased(int key) {
		// Each key release, pointer release or drag refreshes the footer for the item now
		// selected.
		updateFooter();
	}

	public final void pointerReleased(int x, int y) {
		keyReleased(0);
	}

	public final void pointerDragged(int x, int y) {
		keyReleased(0);
	}
	
	// marks or unmarks every visible item and keeps the selection list in step
	private void toggleAll(boolean mark) {
		 
		// Locked items (state 2) and items already in the target state are skipped, so marking
		// skips state 1 and unmarking skips state 0. select flips each remaining item, and the
		// vector and counter are changed to match.
		for (int x = 0, count = itemGroup.items.size(); x < count; x++) {
			 
				int flags = itemGroup.getState(x);
				if (flags == 2 || (mark ? flags == 1 : flags == 0))
					continue;

				itemGroup.select(x);					 

				String path = TextUtils.getKeyPart(itemGroup.getText(x));

				if (mark) {					 
					AppState.selectedFiles.addElement(path);
					updateCount(type, 1);
				} else if ( AppState.selectedFiles != null && AppState.selectedFiles.size() > 0) {
					AppState.selectedFiles.removeElement(path);
					updateCount(type, -1);
				}
			}
			listForm.repaint();
	}
  
	private void toggleSelected(boolean mark)   {
		// This uses the same screen-to-group index conversion as updateFooter. A locked item, or a
		// request for the state the item already has, returns without a change.
		int sel = listForm.getSelectedIndex() - itemGroup.startIndex;
		int flags = itemGroup.getState(sel);
		if (flags == 2)
			return;

		if ((mark && flags == 1) || (!mark && flags == 0))
				return;

		itemGroup.select(sel);									
		listForm.repaint();
 		String path = TextUtils.getKeyPart(itemGroup.getText(sel));
 
		// The state is read again after select, so the vector and counter follow whatever select
		// actually set.
		if  (itemGroup.getState(sel) == 1) {			
			AppState.selectedFiles.addElement(path);
			updateCount(type, 1);
		} else {
			AppState.selectedFiles.removeElement(path);
			updateCount(type, -1);
	}
	}
	
	public final void onCommand(Command cmd, Displayable displayable) {
		try {
			if (cmd == null)
				return; 
			else if (cmd == menuCommand && listForm  != null) {	 
 
				// The select key toggles the item: an unmarked item asks for marking, and any
				// other state asks for unmarking.
				int sel = listForm.getSelectedIndex() - itemGroup.startIndex;
				toggleSelected(itemGroup.getState(sel) == 0);
			}  
			 
			else if (cmd == leftAltCommand) {
				// Commands are refreshed before the menu opens. If none were added, as with an
				// empty list, no menu is shown.
				applyCommands();
				if (this.commandMenu.commands.size() > 0)
						commandMenu.showMenu();
			} else if (cmd == rightAltCommand)
				onCommand(backCommand, displayable);	 
			else if (cmd == markCommand)
				toggleSelected(true);
			else if (cmd ==  unmarkCommand)
				toggleSelected(false);
			else if (cmd == backCommand) {
				// The form is released before the media chooser starts with the same mode.
				this.release();
				new MediaSelectForm(mode).start(null); 
			}  

			else if (cmd == syncCommand) {
 
				// The sync is handed this form and a new FilesListForm rebuilt from the same
				// paths, title, mode, footer and type.
				new SyncCommand(mode, 20, this,
							new FilesListForm(paths, AppState.logo, title, mode, footer, type)).start(null);		
				
				// If a popup exists after the sync starts, it is switched to mode 2 and given two
				// status strings.
				if (AppState.popup !=  null) {
					AppState.popup.setMode(2);
					AppState.popup.updateMessage(AppState.strings.lookup("19"));
					AppState.popup.updateMessage( AppState.strings.lookup("67"));
				}
			} else if (cmd == markAllCommand)
				toggleAll(true);
			else if (cmd == unmarkAllCommand) {
				 
				toggleAll(false);
			} else if (alertForm != null) {
				// the alert screen was closed
				if (getShownFormId() == alertForm.hashCode()) {
					 
					new MediaSelectForm(mode).start(null); 
					
					this.release();
				}
			}
 
		} catch (Exception e) {
			TextUtils.log("ItemsList.commandAction(): " + e);
		}

	}
	
	private void showInfo(Image icon, String text) {

		try {
			// The alert takes the current displayable, the icon, the text and a short back label,
			// then replaces the screen. On any failure alertForm is reset to null, so onCommand
			// skips alert handling.
			alertForm = new MenuScreen(this, AppState.display.getCurrent(),
					icon, text, "", AppState.strings.lookupShort("8"));
			alertForm.setHeader(AppState.logo, AppState.strings.lookup("0"));
			alertForm.setSubTitle(title);
			alertForm.showValuesOnly();
		 
			alertForm.onDisplayChanged(alertForm);
			
			AppState.display.setCurrent(alertForm);
 
		} catch (Exception e) {
			alertForm = null;
		}

	}
	
	 
	// adjusts the per-type selection counter, never below zero
	public static final void updateCount(int type, int step) {
		 
		// Unknown types are ignored. For example, pictureCount 0 with step -1 becomes -1 and is
		// then clamped back to 0.
		switch(type)  {
		case 0:
			MediaSelectForm.pictureCount += step;  		   
			MediaSelectForm.pictureCount = Math.max(0,  MediaSelectForm.pictureCount); 
			break;
		case 1:
			MediaSelectForm.audioCount +=  step;
			MediaSelectForm.audioCount = Math.max(0,  MediaSelectForm.audioCount);
			break;
		case 2:
			MediaSelectForm.videoCount +=    step;
			MediaSelectForm.videoCount = Math.max(0,  MediaSelectForm.videoCount) ;
			break;
		default:
			break;
		}
		 
	}
	
	public static final void  resetCounters() {
		 // All three counters are zeroed and selectedFiles is replaced by a new empty vector, so
		 // any reference kept to the old vector no longer sees changes.
		 MediaSelectForm.pictureCount = 0;
		 MediaSelectForm.audioCount = 0;
		 MediaSelectForm.videoCount = 0;	 
		 AppState.selectedFiles = new Vector();
	}
	
}

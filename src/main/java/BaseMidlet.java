import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This class must be semantically equivalent to the MIDlet class, renaming some of its
 * methods.
 */
public abstract class BaseMidlet extends MIDlet {

	public Display display = null;
        
    /**
	 * Called when the application is paused by the user or system.
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public abstract void pauseApp();

	/**
	 * Declared without MIDletStateChangeException, so implementations cannot throw that checked
	 * exception.
	 */
	public abstract void destroyApp(boolean unconditional);
	
	public abstract void initApp();

	/** MIDlet's startApp under its renamed name. */
	protected final void startApp() {
		initApp();
	}

	public BaseMidlet() {
		super();
	}

}

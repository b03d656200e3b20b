/*
 * Declares the lifecycle every form screen implements: start with a parameter, show, busy state,
 * messages, command handling and release.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public abstract class ActionForm extends HandsetCanvas {
    public abstract void start(Object parameter);
    public abstract void release();
    public abstract boolean showMessage(String message);
    public abstract void show();
    public abstract boolean isBusy();
    public abstract void onCommand(Command command, Displayable displayable);
}

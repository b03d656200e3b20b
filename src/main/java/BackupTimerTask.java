/*
 * Runs once when its timer fires and picks one of two actions with the checkUser flag fixed at
 * construction. When the flag is true it calls SplashScreen.startRequest with the owner screen.
 * Otherwise it starts an agreement command with a null parameter. Any exception is swallowed.
 */
import java.util.TimerTask;

class BackupTimerTask extends TimerTask 
{
    private final SplashScreen owner;
    private final boolean checkUser;
    
    BackupTimerTask(SplashScreen owner, boolean checkUser)
    {
    	this.owner = owner;
    	this.checkUser = checkUser;
    }
    
    public final void run() 
    {
        // A TimerTask that throws ends the thread of its java.util.Timer, so any failure from
        // either action is caught here.
        try
        {
            // activity to run after the timeout has expired
            if(checkUser)
                SplashScreen.startRequest(owner);
            else
            {
                GetAgreementCmd agreement = new GetAgreementCmd(true);
                agreement.start(null);
            }
        }
        catch(Exception ex)
        {
        // ignore
        }
    }
}

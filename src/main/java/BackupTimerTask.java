import java.util.TimerTask;

class BackupTimerTask extends TimerTask 
{
    private final SplashScreen owner;
    private final boolean updateCheck;
    
    BackupTimerTask(SplashScreen caller, boolean state)
    {
    	owner = caller;
    	updateCheck = state;
    }
    
    /**
     * Runs once on the Timer thread. Exceptions are swallowed, because an uncaught exception would
     * end the Timer's thread.
     */
    public final void run() 
    {
        try
        {
            // activity to run after the timeout has expired
            if(updateCheck)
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

/**
 * Runs HttpTransfer.handleResponseFor with the given sender and retry flag on its own thread,
 * logging any Exception so it does not escape run.
 */
public class RemoteThread extends Thread {

    private final HttpTransfer sender;
    private boolean retry;

    public RemoteThread(HttpTransfer sender, boolean retry) {
        this.sender = sender;
        this.retry = retry;
    }

    public final void run() {
        try {
            HttpTransfer.handleResponseFor(sender, retry);
        } catch (Exception e) {
            TextUtils.log("Unexpected exception in RemoteHandler: " + e);
        }
    }
}

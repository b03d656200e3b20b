public class RemoteThread extends Thread {

    private final HttpTransfer sender;
    private boolean requestFlag;

    public RemoteThread(HttpTransfer sender, boolean requestFlag) {
        this.sender = sender;
        this.requestFlag = requestFlag;
    }

    public final void run() {
        try {
            HttpTransfer.handleResponseFor(sender, requestFlag);
        } catch (Exception e) {
            TextUtils.log("Unexpected exception in RemoteHandler: " + e);
        }
    }
}

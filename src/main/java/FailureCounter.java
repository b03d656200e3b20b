/**
 * Counts failed requests (HttpTransfer updates it after each request).
 */
public class FailureCounter {

    public int failures;

    public final void update(boolean success) {
        if (!success) {
            failures++;
        }
    }
}

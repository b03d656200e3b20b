/**
 * A failed request. retryable is false for an error that a retry cannot mend (network access not
 * allowed).
 */
public class HttpException extends BackupException
{
    public boolean retryable = true;

    public HttpException(HttpTransfer source, String s)
    {
        super(s);
    }

    public HttpException(HttpTransfer source, String s, boolean retryable)
    {
        super(s);
        this.retryable = retryable;
    }
}

/*
 * A checked IOException subtype that only carries a message.
 */
import java.io.IOException;

public class BackupException extends IOException
{
    public BackupException(String s)
    {
        super(s);
    }
}

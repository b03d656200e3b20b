/*
* An InternalException is an exception thrown by the application
* to indicate an abnormal internal condition.
*/

public class InternalException extends java.lang.Exception
{

    /**
    * Creates an <code>InternalException</code> with the default detail message.
    */
    public InternalException()
    {
        super("Internal exception");
    }

    /**
    * Creates an <code>InternalException</code> with the specified detail
    * message.
    *
    * @param s the detail message.
    */
    public InternalException(String s)
    {
        super(s);
    }
}

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class is as superclass for all HTTP base classes.<br>
 */
public abstract class HttpTransfer
{
    /**
     * Request lock object
     */
    protected final Object requestLock = new Object();

    /**
     * Response lock object
     */
    protected final Object responseLock = new Object();

    /**
     * InputStream for reading remote response Body
     */
    public InputStream inputStream = null;

    /**
     * Outbound data stream
     */
    protected OutputStream outputStream = null;

    /**
     * Secure connection flag: requests go over https unless the app property USE_HTTPS is 0
     */
    public static boolean useHttps = false;

    /**
     * <i>Keep-Alive</i> connection flag
     */
    public static boolean keepAlive = false;

    /**
     * <i>True</i> means the request was aborted
     */
    public static boolean aborted = false;

    /**
     * <i>True</i> means some request is in process
     */
    public static boolean busy = false;

    /**
     * generic max buffer size
     */
    public static int maxBufferSize = TextUtils.getAppPropertyIntOr("MAX_BUFFER_SIZE", 0);

    /**
     * generic max file buffer size
     */
    public static int maxFileBufferSize = TextUtils.getAppPropertyIntOr(
            "MAX_FILE_BUFFER_SIZE", 0);

    /**
     * iDEN max file buffer size
     */
    public static int idenMaxFileBufferSize = TextUtils.getAppPropertyIntOr(
            "IDEN_MAX_FILE_BUFFER_SIZE", 32 * 1024);

    /**
     * Request method value: POST
     */
    protected byte methodPost = 1;

    /**
     * Request method value: GET
     */
    protected byte methodGet = 2;

    /**
     * Indicates the current request method
     */
    protected byte requestMethod = methodPost;

    /**
     * Returned peer/server response data
     */
    public byte[] responseBody = null;

    /**
     * The delay between values to retry (in milliseconds)
     */
    protected int retryDelay = 2000;

    /**
     * Last response's Content-Length
     */
    protected int responseLength = -1;

    /**
     * Custom application name, default: "Vayo_Backup_Client"
     */
    public String appName = "Vayo_Backup_Client";

    /**
     * Request content type; set "multipart/..." for a multipart upload, holds the reply's type after
     * a response
     */
    public String contentType = "";

    /**
     * Remote host name (configuration value 'HOST')
     */
    public String host = TextUtils.getAppPropertyOr("HOST", "server.example");

    /**
     * Remote port (configuration value 'PORT')
     */
    public String port = TextUtils.getAppPropertyOr("PORT", "80");

    /**
     * What is left from last request
     */
    public String pendingData = "";

    /**
     * Request path without leading and trailing slash.
     */
    protected String requestPath;

    /**
     * Default error marker name
     */
    protected String timeoutMarker = "Timeout";

    /**
     * Procedure notified about the response
     */
    protected ActionForm procedure = null;

    /**
     * <code>Vector</code> of cookies received from the server
     */
    public Vector cookies = new Vector();

    /**
     * declare parameter names vector
     */
    public Vector paramNames = new Vector();

    /**
     * declare parameter values vector
     */
    public Vector paramValues = new Vector();

    /**
     * Generic HTTP transfer protocol class constructor
     */
    public HttpTransfer()
    {
        useHttps = TextUtils.getAppPropertyBoolOr("USE_HTTPS", true);

        // init maxBufferSize
        if (maxBufferSize < 100)
            if (HandsetCanvas.isSamsung)
                maxBufferSize = 4096;
            else
                // All other device families
                maxBufferSize = 8 * 1024;

        // init maxFileBufferSize
        if (maxFileBufferSize < 100)
            if (HandsetCanvas.isSamsung)
            {
                // Only this model gets the smaller 8 KB file buffer, while other devices of the
                // same family get 16 KB.
                if ("E770".equals(HandsetCanvas.handsetModel)) // E770
                    maxFileBufferSize = 8 * 1024;
                else
                    maxFileBufferSize = 16 * 1024;

            }
            else if (HandsetCanvas.isUiq) // UIQ
                maxFileBufferSize = 16 * 1024;
            else
                // All other device families
                maxFileBufferSize = 16 * 1024;

        // Logged once for each new instance, after any default has been filled in. A configured
        // value of 100 or more is kept unchanged.
        TextUtils.log("MAX_BUFFER_SIZE: "
                + maxBufferSize);

        // iDEN devices report their own file buffer size, which defaults to 32 KB instead of the
        // shared value.
        TextUtils
                .log("MAX_FILE_BUFFER_SIZE: "
                        + (HandsetCanvas.isIden ? idenMaxFileBufferSize
                                : maxFileBufferSize));
    }

    /**
     * Pause the current thread for given milliseconds.
     */
    protected final void pause(int ms)
    {
        // An interrupted or failed sleep is ignored, so the pause can end early without any sign
        // to the caller.
        try
        {
            Thread.sleep(ms);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * HEX escaping for nonprintable ASCII CHARs data transmission. Format is
     * <code>"%xx"</code> for character <code>xx</code>.
     * 
     * @param b
     *                character to escape, Hex Decimal value
     * @return data of next 3 bytes for hex escaping
     */
    private byte[] hHexEscape(int b)
    {
        // The output always has three bytes: a percent sign, then two hex digits that start out as
        // '0'.
        byte nextBytes[] =
        { '%', '0', '0'};

        // Integer.toHexString writes lowercase digits with no leading zero. For example, 0x0A
        // gives "a", which becomes "%0a", and 0x2F gives "%2f".
        String hex = Integer.toHexString(b);
        // A one-digit result keeps the leading '0'. The callers only pass values from 0 to 0xFF,
        // so the result never has more than two digits.
        if (hex.length() != 2)
            nextBytes[2] = (byte) hex.charAt(0);
        else
        {
            nextBytes[1] = (byte) hex.charAt(0);
            nextBytes[2] = (byte) hex.charAt(1);
        }

        return nextBytes;
    }

    /**
     * Encodes the byte array into the passed in output stream
     * 
     * @param bs
     *                byte array to encode
     * @param safeExtra
     *                extra characters to avoid encode.
     * @param osOut
     *                output string buffer stream. On exit, it contains encoded
     *                bs.
     * @throws IOException
     *                 if 'bs' is null
     */
    private void hEncodeBytes(byte[] bs, String safeExtra,
            ByteArrayOutputStream osOut) throws IOException
    {
        char cNext;
        int i, b, l, safeLen;

        if (bs == null)
            throw new IOException("Null data arrived");
        i = 0;
        l = bs.length;
        // With an empty safeExtra, only letters, digits and the marks $-_.!'(), are left
        // unescaped. A space, for example, becomes "%20".
        safeLen = safeExtra.length();
        while (i < l)
        {
            // The signed byte is turned into 0..255 first. Without this, bytes above 0x7F would
            // give negative values and wrong escapes.
            b = TextUtils.unsignedByte(bs[i]);
            cNext = (char) b;

            // Do not encode
            if ((cNext >= 'A') && (cNext <= 'Z') ||
                    (cNext >= 'a') && (cNext <= 'z') ||
                    (cNext >= '0') && (cNext <= '9') ||
                    (cNext == '$') || (cNext == '-') || (cNext == '_') ||
                    (cNext == '.') || (cNext == '!') || (cNext == '\'') ||
                    (cNext == '(') || (cNext == ')') || (cNext == ',') ||
                    (safeLen > 0 && safeExtra.indexOf(cNext) != -1))
                osOut.write(cNext);

            // Do escape characters
            else
            {
                // cNext comes from one unsigned byte, so it never exceeds 0xFF. The high-byte
                // branch below is never taken for input from this method.
                int b2 = 0, b1 = cNext;

                if (cNext > 0xFF)
                {
                    b2 = (cNext >> 8) & 0xFF;
                    b1 = cNext & 0xFF;
                }
                // A zero high byte writes nothing, so every escaped byte takes exactly three
                // output bytes.
                if (b2 > 0)
                    osOut.write(hHexEscape(b2));
                osOut.write(hHexEscape(b1));
            }
            i++;
        }
    }

    /**
     * Encodes the string into the passed in output stream
     * 
     * @param s
     *                string to encode
     * @param safeExtra
     *                extra characters to avoid encode.
     * @param osOut
     *                output string buffer stream. On exit, it contains encoded
     *                s.
     * @throws HttpException
     *                 if this operation causes problems
     */
    protected final void encodeInto(String s, String safeExtra,
            ByteArrayOutputStream osOut) throws HttpException
    {
        try
        {
            // The string is turned into UTF-8 before escaping, so a non-ASCII character becomes
            // several %xx groups. For example, "é" becomes "%c3%a9".
            hEncodeBytes(Utf8.encode(s), safeExtra, osOut);
        }
        catch (Exception exception)
        {
            // Any failure, including a null string, is wrapped in an HttpException for the caller.
            throw new HttpException(this, "encode(): " + exception);
        }
    }

    /* Encodes the paramValue(i) at printable HTTP string format */
    private void prepareValue(int i, ByteArrayOutputStream osOut)
    {
        try
        {
            Object value = paramValues.elementAt(i);
            // Values that are not strings, or are null, write nothing, so the body gets an empty
            // "name=" pair.
            if (value != null && value instanceof String)
            {
                // A parameter named "file" (an upload's item text) is escaped like the others.
                if ("file".equals(paramNames.elementAt(i))) // file post
                    hEncodeBytes(Utf8.encode((String) value), "", osOut);
                else
                    encodeInto((String) value, "", osOut);
            }
        }
        catch (Exception exception)
        {
            // A failed value is logged and left out of the body, and building the request carries
            // on.
            TextUtils.log("prepareValue(" + i + "): " + exception);
        }
    }

    /**
     * Returns a string to print from byte[] data.
     * 
     * @param bs
     *                byte data stream to decode. Can not be null.
     * @return decoded string from bytes
     * @throws IOException
     *                 if null data stream arrives
     */
    public final String decodeBytes(byte[] bs) throws IOException
    {
        // Null input is refused here, before it can reach the UTF-8 decoder.
        if (bs == null)
            throw new IOException("null byte[] arrived");

        return Utf8.decode(bs);
    }

    /**
     * Checks if the session lifetime has run out and restarts the session
     * time.
     */
    public final boolean sessionTimedOut()
    {
        // This call always sets the last access time to now. Calling it twice in a row therefore
        // never reports a timeout the second time.
        boolean timeout = false;
        /* default timeout is 20 minutes */
        long sessionTimeout = TextUtils.getAppPropertyIntOr("SESSION_TIMEOUT", 20);
        // The time since the last access is counted in whole minutes. For example, 1,250,000 ms
        // gives 20, which is not yet a timeout when the limit is 20.
        long stay =
                (System.currentTimeMillis() - AppState.lastAccessTime) / 60000L;

        // A last access time of zero or less counts as a new session, so the first request always
        // times out.
        if (AppState.lastAccessTime <= 0L
                || stay > sessionTimeout) timeout = true;

        AppState.lastAccessTime = System
                .currentTimeMillis();

        return timeout;
    }

    /**
     * Checks whether the login parameters have to be sent.
     * 
     * @return <code>true</code> if the session timed out, no cookies are
     *         stored or the device is not an iDEN device
     */
    protected final boolean needsLogin()
    {
        // The timeout check runs first on every call, so it also refreshes the access time even
        // when cookies are present.
        boolean login = sessionTimedOut() || cookies.size() <= 0;

        // Only iDEN devices ever skip the login fields. All other devices send them on every
        // request.
        if (!HandsetCanvas.isIden) login = true;

        return login;
    }

    /**
     * prepares POST data stream.
     */
    protected final ByteArrayOutputStream buildRequestBody()
            throws IOException
    {
        ByteArrayOutputStream osBody = new ByteArrayOutputStream();
        boolean login = needsLogin();
        String name;
        // The pairs are matched by index. Names or values beyond the shorter list are ignored.
        int len = TextUtils.min(paramNames.size(), paramValues.size());

        for (int i = 0; i < len; i++)
        {
            name = (String) paramNames.elementAt(i);
            // When no login is needed, the "mobile" and "password" fields are left out of the
            // body.
            if (login || !("mobile".equals(name) || "password".equals(name)))
            {
                // Names are written as they are, in the platform's default encoding and without
                // escaping. Only the values are escaped.
                osBody.write(name.getBytes());
                osBody.write("=".getBytes());
                prepareValue(i, osBody);
                // The separator depends on the index and not on what was written. If the last pair
                // is skipped, the body ends with a trailing '&'.
                osBody
                        .write((i < len - 1 ? "&" : "").getBytes());
            }
        }

        return osBody;
    }

    /**
     * Write given data into the given stream in chunks or direct, depending on
     * data len. Stops when the request is aborted.
     */
    protected final void writeChunked(OutputStream toWr,
            byte[] bs) throws IOException
    {
        int maxSent = maxBufferSize;
        int len = bs.length;

        // Data up to maxBufferSize bytes is written in one call. For example, 20,000 bytes with an
        // 8192-byte buffer go out as 8192, 8192 and then 3616.
        if (len > maxBufferSize)
        {
            int i, fit;
            fit = len / maxSent;
            for (i = 0; i < fit; i++)
            {
                // The abort flag is checked around each full chunk. An abort leaves a partly
                // written body and does not report an error.
                if (aborted)
                    return;
                toWr.write(bs, i * maxSent, maxSent);
                if (aborted)
                    return;
            }
            fit = len % maxSent;
            // The remainder is written without a final abort check.
            if (fit > 0)
                toWr.write(bs, len - fit, fit);
        }
        else
            toWr.write(bs);
    }

    /**
     * Writes the buffered data to the given <code>OutputStream</code> and
     * releases the buffer.
     */
    protected final void flushTo(OutputStream toFlush,
            ByteArrayOutputStream osData) throws IOException
    {
        // the body need to be sent in chunks
        byte[] data = osData.toByteArray();

        // The buffer is copied before it is closed, so the data still goes out afterwards.
        TextUtils.closeQuietly(osData);
        writeChunked(toFlush, data);
    }

    /**
     * Retreives the HTTP cookies and add them to a current auth cookies Vector.
     */
    protected final void parseCookies(String cookie)
    {
        // The header is split on ';'. For example, "SID=ab; Path=/" gives "SID=ab" and "Path=/",
        // and the path attribute is dropped.
        if (cookie.length() > 0)
        {
            try
            {
                char[] arr =
                { ';'};
                int len = TextUtils.countChars(cookie, arr) + 1;

                // parsing server cookies string
                for (int i = 0; i < len; i++)
                {
                    boolean exists = false;
                    String name, value, token =
                            TextUtils.splitNth(cookie, arr, i);

                    name = TextUtils.getKeyPart(token).toLowerCase();
                    value = TextUtils.afterCharOrDefault(token, "", '=');

                    // Standard cookie attributes and tokens with no value are never stored as
                    // cookies.
                    if (!("comment".equals(name) || "max-age".equals(name) ||
                            "secure".equals(name) || "domain".equals(name) ||
                            "path".equals(name) || "version".equals(name) ||
                            "port".equals(name) || "expires".equals(name)) &&
                            value.length() > 0)
                    {
                        // replace old token with the new one if exists
                        int count = cookies.size();
                        // The name is compared without regard to case. A newer value replaces the
                        // stored token in place, so the order of the cookies stays the same.
                        for (int j = 0; j < count; j++)
                            if (TextUtils.getKeyPart(
                                    (String) cookies.elementAt(j))
                                    .toLowerCase().equals(name))
                            {
                                exists = true;
                                cookies.setElementAt(token, j);
                                break;
                            }

                        // add the new one to the end
                        if (!exists) cookies.addElement(token);
                    }
                }
            }
            catch (Exception exception)
            {
                // A parse error is logged. Cookies stored before the error are kept.
                TextUtils.log(
                        "updateCookies(): " + exception);
            }
        }
    }

    /**
     * Read the HTTP response result.<br>
     * 
     * @param contentLength
     *                Response data Content-Length. Zero or less if no length
     *                was specified.
     * @return response body data status
     * @throws HttpException
     *                 if any error occurs.
     */
    protected final int readResponse(int contentLength)
            throws HttpException
    {
        try
        {
            if (contentLength > 0)
            {
                int read = 0, readSize;

                // With a known length, the whole body is allocated at once, and each read is
                // limited to maxBufferSize bytes.
                responseBody = new byte[contentLength];
                while (read < contentLength)
                {
                    // aborted by user
                    if (aborted)
                        return -1;
                    readSize = contentLength - read;

                    // buffer was released
                    if (responseBody == null)
                        return -1;

                    // A read that returns -1 at end of stream (a body shorter than its length)
                    // fails the read. Each read is limited by maxBufferSize and by the bytes still
                    // needed.
                    readSize =
                            inputStream.read(responseBody, read,
                                    (readSize < maxBufferSize) ? readSize
                                            : maxBufferSize);
                    if (readSize < 0)
                        throw new IOException("end of stream after " + read + " bytes");
                    read += readSize;
                }
            }
            else
            {
                // Without a length, the body is read one byte at a time until the end of the
                // stream.
                ByteArrayOutputStream osIn =
                        new ByteArrayOutputStream();
                try
                {
                    int data;
                    while ((data = inputStream.read()) != -1)
                    {
                        // aborted by user
                        if (aborted)
                            return -1;
                        osIn.write(data);
                    }
                    responseBody = osIn.toByteArray();
                }
                finally
                {
                    osIn.close();
                }
            }

            // 0 means the body was read completely. -1 means it was aborted or the buffer was
            // released.
            return 0;
        }
        catch (Exception exception)
        {
            throw new HttpException(this, "inputStreamReader("
                    + contentLength + ")" + exception);
        }
    }

    /**
     * Get the response data from remote server.<br>
     * Opens the connection, transmits the request and retries on recoverable
     * errors.
     * 
     * @param retry
     *                Indicates if the getResponse() should retry on network
     *                errors
     * @return the status of that request
     * @throws HttpException
     *                 if any error occurs
     */
    private int getResponse(boolean retry) throws HttpException
    {
        try
        {
            int retries, status;
            final int MAX_TRIES = TextUtils
                    .getAppPropertyIntOr("HTTP_MAX_TRIES", 2);

            // Keep-alive connections are refused at once with a retryable exception.
            if (keepAlive)
                throw new HttpException(this,
                        "keep-Alive not implemented yet");

            // Only one response is read at a time for each instance.
            synchronized (responseLock)
            {
                retries = status = 0;
                // The loop runs at most MAX_TRIES+1 times. Status 1 starts another try without
                // counting it, so only exceptions use up retries.
                while (retries <= MAX_TRIES)
                    try
                    {
                        // open the connection
                        prepareConnection();

                        try
                        {
                            if (aborted)
                                return -1;

                            // The results are 0 when data was read, 1 to wait and send again, and
                            // 2 for a server error. Any other value counts as a user abort.
                            status = transmit();

                            switch (status)
                            {
                                // data read
                                case 0:
                                    return 0;
                                // wait and send again
                                case 1:
                                    pause(retryDelay);
                                    break;
                                // server error
                                case 2:
                                    return 2;
                                default:
                                    throw new HttpException(this,
                                            "Request was aborted by user");
                            }
                        }
                        finally
                        {
                            // The connection is closed on every path, even when this block returns
                            // early.
                            closeConnection();
                        }
                    }
                    catch (Exception exception)
                    {
                        // A non-retryable HttpException is passed straight up with no retry.
                        if (exception instanceof HttpException
                                && !((HttpException) exception).retryable)
                            throw exception;

                        // request was aborted by user
                        if (aborted || status < 0)
                            return -1;

                        // retry
                        if (retry && retries != MAX_TRIES)
                        {
                            retries++;
                            TextUtils.log("Request " + retries
                                    + " will retransmited...");
                            // wait before the retransmission, stop if
                            // aborted by user
                            for (int i = 0; i < 20; i++)
                            {
                                if (aborted)
                                    return -1;
                                pause(100);
                            }
                        }
                        else
                            throw (retries == MAX_TRIES) ? new HttpException(
                                    this, "The request failed after "
                                            + MAX_TRIES + " tries")
                                    : exception;
                    }

            }
            // will not pass here
            return -1;
        }
        // rethrow if error occured
        catch (Exception exception)
        {
            // Whether the error can be retried is kept when the error is wrapped again, so callers
            // can tell which errors are final.
            if (exception instanceof HttpException
                    && !((HttpException) exception).retryable)
                throw new HttpException(this, "getResponse(): "
                        + exception, false);

            throw new HttpException(this, "getResponse(): " + exception);
        }
    }

    /**
     * Resets the request to default parameters.
     */
    public final void reset()
    {

        pendingData = "";
        paramNames.removeAllElements();
        paramValues.removeAllElements();

        // Cookies and the request path are left alone, so the session stays in place across
        // resets.
        procedure = null;
    }

    /**
     * Sets the names of the request parameters, in the order of their values.
     */
    public final void setParamNames(String[] names)
    {
        paramNames.removeAllElements();
        for (int i = 0; i < names.length; i++)
            paramNames.addElement(names[i]);
    }

    /**
     * Sets the values of the request parameters, in the order of their names.
     */
    public final void setParams(String[] values)
    {
        paramValues.removeAllElements();
        for (int i = 0; i < values.length; i++)
            paramValues.addElement(values[i]);
    }

    /**
     * Abort any current HttpTransfer object operation and close the
     * connection.
     */
    public final void abort()
    {
        // abort flag
        aborted = true;

        // abort data transmission
        closeConnection();
    }

    /**
     * Calls remote host for the given <code>path</code>. Waits while another
     * request is busy.<br>
     * 
     * @param path
     *                the request path
     * @param handler
     *                the handler object
     * @param async
     *                if true, a busy request is aborted and this request is
     *                handled in a new thread; otherwise it is handled in the
     *                calling thread
     * @param retry
     *                flag to indicate if the method can retry on server error
     * @exception IOException
     *                    if an error occurs
     */
    public final void doRequest(String path, ActionForm handler,
            boolean async, boolean retry) throws IOException
    {
        try
        {
            /* wait if it's closing from prev call in queue */
            while (busy)
            {
                // An asynchronous request forces any busy request to abort. A synchronous one just
                // waits until the other request is done.
                if (async)
                    abort();
                pause(100);
            }
            // busy and the other flags are static, so they are shared by every HttpTransfer
            // instance.
            busy = true;

            // One leading and one trailing slash are removed. For example, "/a/b/" becomes "a/b".
            if (!path.startsWith("/"))
                requestPath = path;
            else
                requestPath = path.substring(1);

            if (requestPath.endsWith("/"))
                requestPath =
                        requestPath.substring(0, requestPath.length() - 1);

            responseBody = null;
            responseLength = -1;
            procedure = handler;
            // The abort flag is cleared only after any earlier request has finished or been
            // aborted.
            aborted = false;

            // call sync
            if (!async)
                handleResponse(retry);
            // call async
            else
                new RemoteThread(this, retry).start();
        }
        catch (Exception exception)
        {
            // reset() runs only when busy was already cleared. A failure right after busy was set
            // leaves the parameters in place.
            if (!busy)
                reset();
            throw new IOException("doRequest():" + exception);
        }
    }

    /**
     * <p>Do request and pass the response to the procedure.</p>
     * 
     * <p>On errors the procedure is asked whether to continue.</p>
     * 
     * @param retry
     *                Indicates if the handleResponse() should retry on network
     *                errors
     */
    private void handleResponse(boolean retry) throws HttpException
    {
        try
        {
            // An abort before the start skips both the request and the failure counter update.
            if (aborted) return;
            long start = System.currentTimeMillis();
            // Get response from remote peer
            if (getResponse(retry) == 2)
                throw new HttpException(this,
                        "3xx or 4xx or 5xx server error occurred");
            long end = System.currentTimeMillis();
            TextUtils.log("http time: "
                    + ((end - start) / 1000) + " sec.");

            // aborted by user
            if (aborted) return;
            if (procedure != null)
            {
                // request not aborted, continue
                if (!procedure.isBusy() && !aborted)
                {
                    // busy is cleared before the callback, so the listener can start the next
                    // request at once.
                    busy = false;
                    procedure
                            .start(null);
                }
            }
            else
                // no procedure
                throw new IOException("Null procedure retreived");
        }
        // rethrow if error occured
        catch (Exception exception)
        {
            HttpException httpException = null;
            if (exception instanceof HttpException)
                httpException = (HttpException) exception;

            if (procedure != null && !aborted)
            {
                // A special message is shown only for errors that cannot be retried.
                String message =
                        httpException != null && !httpException.retryable ? AppState.strings
                                .lookup("66") : null;
                // When the listener allows it, the error is absorbed and marked as an abort.
                // Otherwise it is thrown again to the caller.
                if (procedure.showMessage(message)) aborted = true;
                else
                    throw new HttpException(this, ""
                            + exception);
            }

            TextUtils.log("RemoteHandler(): " + exception);
        }
        finally
        {
            // busy is always cleared. The failure counter is updated only while the active
            // transfer is in state 0.
            busy = false;
            // update failed counter
            if (AppState.failureCounter != null
                    && PopupDialog.canvas != null
                    && PopupDialog.canvas.getState() == 0)
                AppState.failureCounter.update(!aborted);
        }
    }

    /**
     * Get connection from remote peer.<br>
     */
    protected abstract void prepareConnection() throws HttpException;

    /**
     * Closes the current open HTTP connection.
     */
    protected abstract void closeConnection();

    /**
     * Write body to remote, read headers from remote, parse server response.
     */
    protected abstract int transmit() throws HttpException;

    /**
     * explicit call to private handleResponse for use in other classes
     */
    static final void handleResponseFor(HttpTransfer ht,
            boolean retry) throws HttpException
    {
        // This gives access to the private handler, for example from RemoteThread.
        ht.handleResponse(retry);
    }
}

/*
 * Sends one HTTP request over a MIDP HttpConnection and reads its reply. prepareConnection closes
 * any earlier connection and, unless the transfer is aborted, calls writeRequest. writeRequest
 * builds the URL and headers and writes either a form body, a GET query or a multipart body whose
 * file part is streamed straight from storage. transmit must come after it, because it reads the
 * response code, headers and body from the same connection. connection, inputStream and
 * outputStream are shared fields replaced under requestLock, and contentType holds the request
 * type before sending and the stripped response type after.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpClient extends HttpTransfer
{
    /**
     * Stays null until connect succeeds, and is reset to null by closeConnection even when closing
     * fails.
     */
    protected HttpConnection connection = null;

    /**
    *  Connect to server at defined host:port (opens a network connection).
    *  Timeout applied if USE_HTTP_TIMEOUT is set.
    *
    *  @param  _path - String request path
    *  @param  _queryString - String query appended after '?' if not empty
    */
    protected final void connect(String _path, String _queryString) throws HttpException
    {
        try
        {
            // Port "80" is left out of the URL, while port "8080" gives "host:8080/"; the scheme
            // follows HttpTransfer.useHttps.
            String mainURL = ((HttpTransfer.useHttps) ? "https" : "http")
                    + "://" + host + (("80".equals(port)) ? "" : ":" + port)
                    + "/";
            // A null or empty query adds no "?", so the URL ends at the path.
            String urlLong = mainURL + _path + (( (_queryString != null && _queryString.length() > 0) ? "?" + _queryString : "" ));

            synchronized (requestLock)
            {
                // The third Connector.open argument asks the platform to raise timeout exceptions;
                // without USE_HTTP_TIMEOUT the plain two-argument form is used.
                connection = (TextUtils.getAppPropertyBoolOr("USE_HTTP_TIMEOUT", false)) ?
                    (HttpConnection)Connector.open(urlLong, Connector.READ_WRITE, true) :
                    (HttpConnection)Connector.open(urlLong, Connector.READ_WRITE);
            }
        }

        catch (IllegalArgumentException e)  { throw new HttpException(this, "Parameter is invalid"); }
        catch (SecurityException e)         { throw new HttpException(this, "Access to the protocol handler is prohibited", false); }
        catch (NullPointerException e)      { throw new HttpException(this, "URI isn't defined"); }
        catch (ConnectionNotFoundException e)
        {
            throw new HttpException(this, "Timeout occurs, "
                    + "or the requested protocol type isn't supported");
        }
        catch (IOException e)               { throw new HttpException(this, "I/O error occurs"); }

        catch(Exception e)
        {
            // Any failure not matched above is logged and rethrown as an HttpException that
            // carries its text.
            TextUtils.log("connect(): " + e);
            throw new HttpException(this, "connect(): " + e);
        }
    };

    /**
    *  Disconnect from server at defined host:port (closes the network connection).
    */
    protected final void closeConnection()
    {
        // The same lock as connect, so a connection is not replaced while it is being torn down.
        synchronized (requestLock)
        {
            // Streams are closed before the connection that owns them, and each field is nulled so
            // a later call finds nothing left to close.
            TextUtils.closeQuietly(inputStream);
            inputStream = null;

            TextUtils.closeQuietly(outputStream);
            outputStream = null;

            try
            {

                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
                TextUtils.log("disconnect(): " + e);
            }
            finally
            {
                // Runs even when close throws, so a failed close still leaves the client ready for
                // a new connect.
                connection = null;
            }
        }
    }

    /**
    *  Send the request to the server.
    *  Opens the connection, sets the request headers and writes the request body.
    *  A GET request may not be combined with a multipart upload.
    *  Writes parameter names or binary parts according to boundaries (if any).
    */
    private void writeRequest() throws IOException, HttpException
    {
        // The request content type decides the body style: any "multipart/" type is sent as
        // boundary parts, everything else as a form body.
        boolean multipart = this.contentType.startsWith("multipart/");
        boolean isGet = (requestMethod == methodGet);

        if (isGet && multipart)
        {
            throw new HttpException(this, "Wrong request combination: " +
                                    "GET & multipart boundary upload");
        }

        int osLen = -1;
        // Multipart bodies start empty and are filled later; otherwise buildRequestBody supplies
        // the encoded parameters, which become the query for GET or the body for POST.
        ByteArrayOutputStream baos = (multipart) ? new ByteArrayOutputStream() : this.buildRequestBody();

        try
        {
            String partType = "";
            String fullName = "";
            String pathName = "";
            String fileName = "";

            // The header boundary is "--" plus 32 hex digits; each delimiter line in the body adds
            // another "--" in front of it.
            String bodyStartBoundary = "--" + TextUtils.randomHex32();
            // The closing delimiter is CRLF, "--", the boundary and a trailing "--" CRLF; its
            // length is counted into Content-Length before it is written.
            String bodyEndBoundary = "\r\n" + "--" + bodyStartBoundary + "--\r\n";

            if (isGet)
            {
                // For GET the encoded parameters are passed as the query string.
                connect(this.requestPath, new String(baos.toByteArray()));
                connection.setRequestMethod(HttpConnection.GET);
                this.contentType = "text/html";
                osLen = 0; // the parameters go in the query: a GET sends no body
            }
            else
            {
                connect(this.requestPath, "");
                connection.setRequestMethod(HttpConnection.POST);

                if (multipart)
                {
                    // The boundary parameter is appended to the configured multipart type so the
                    // server can split the parts.
                    this.contentType = TextUtils.getAppPropertyOr("MULTIPART_CONTENT_TYPE", "multipart/form-data") + "; " + "boundary=" + bodyStartBoundary;
                }
                else
                {
                    this.contentType = TextUtils.getAppPropertyOr("POST_CONTENT_TYPE", "application/x-www-form-urlencoded");

                    // An empty form body is replaced by the three bytes "n=v", giving
                    // Content-Length 3.
                    if (baos.size() <= 0)
                    {
                        baos.write("n=v".getBytes());
                    }

                    osLen = baos.size();
                }
            }

            // Every request opts out of caching, and keepAlive picks the Connection header value.
            connection.setRequestProperty("Connection", (keepAlive) ? "keep-alive" : "close");
            connection.setRequestProperty("X-User-Agent", appName); // App Identity

            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");

            connection.setRequestProperty("X-APP_PROFILE", Integer.toString(AppState.profile));

            String handsetProp = TextUtils.getAppPropertyOr("HANDSET_PROP", "");
            if(0 < handsetProp.length()) connection.setRequestProperty("X-Handset_Prop", handsetProp);
            String msisdn = TextUtils.getAppPropertyOr("MSISDN", "");
            // MSISDN is sent only when it is longer than two characters; HANDSET_PROP only when it
            // is not empty.
            if(2 < msisdn.length()) connection.setRequestProperty("MSISDN", msisdn);

            int i;
            // Cookies are joined with "; ", so "a=1" and "b=2" become "a=1; b=2".
            if (cookies.size() > 0) // Cookies
            {
                String cookie = "";

                for (i = 0; i < cookies.size(); i++)
                {
                    cookie += ((i > 0) ? "; " : "") + cookies.elementAt(i);
                }

                connection.setRequestProperty("Cookie", cookie);
            }
            else
            {
                TextUtils.log("*** NO Cookie");
            }

            connection.setRequestProperty("X-IMEI", HandsetCanvas.getImei());
            connection.setRequestProperty("X-Handset_Platform", "J2ME_" + HandsetCanvas.handset.series);
            connection.setRequestProperty("Content-Type", this.contentType);
            connection.setRequestProperty("Accept", "*/*");

            if (!isGet && multipart)
            {
                // Only pairs present in both vectors are written, and null values are skipped.
                int count = TextUtils.min(paramNames.size(), paramValues.size());
                boolean needLogin = needsLogin();

                baos.write("--".getBytes());
                baos.write(bodyStartBoundary.getBytes());
                baos.write("\r\n".getBytes());

                for (i = 0; i < count; i++) // Parameters
                {
                    String name = (String)paramNames.elementAt(i);
                    Object newParam = paramValues.elementAt(i);

                    if(newParam == null) continue;

                    // The "mobile" and "password" fields are sent only when needsLogin() is true;
                    // all other names always pass.
                    if (needLogin || (!("mobile".equals(name)) && !("password".equals(name))))
                    {
                        baos.write("Content-Disposition: form-data; name=\"".getBytes());

                        // A Hashtable marks a file part: only its part header goes into the
                        // buffer, and the file bytes are streamed after the buffer is flushed.
                        if (newParam instanceof Hashtable)
                        {
                            partType = (String)((Hashtable) newParam ).get("contenttype");
                            pathName = (String)((Hashtable) newParam ).get("filepath");
                            fileName = (String)((Hashtable) newParam ).get("filename");
                            fullName = pathName + fileName;

                            baos.write(name.getBytes());
                            baos.write("\"; filename=\"".getBytes());
                            encodeInto(fileName, "", baos);
                            baos.write("\"\r\n".getBytes());
                            baos.write("Content-Type: ".getBytes());
                            baos.write(partType.getBytes());
                            baos.write("\r\n\r\n".getBytes());

                            // The loop stops at the first file part, so any parameters after it
                            // are not written; the file part must be the last one.
                            break;
                        }
                        else if (newParam instanceof String)
                        {
                            baos.write(name.getBytes());
                            baos.write("\"\r\n\r\n".getBytes());
                            encodeInto((String)newParam, "", baos);
                            baos.write("\r\n--".getBytes());
                            baos.write(bodyStartBoundary.getBytes());
                            baos.write("\r\n".getBytes());
                        }
                    }
                }

                // Content-Length covers the buffered parts, the closing delimiter and, when a file
                // part was found, the file size.
                osLen = baos.size() + bodyEndBoundary.length();

                // partType starts empty and is set only by a file part, so a non-empty value shows
                // that a file follows.
                if (partType.length() > 0)
                {
                    long fileLen = FileFinder.getFileSize(fullName);

                    TextUtils.log("File Content-Length: " + osLen + "+" + fileLen);
                    osLen += fileLen;
                }
            }

            // GET sends 0, a form POST sends the buffer size and a multipart POST sends the total
            // worked out above.
            connection.setRequestProperty("Content-Length", "" + osLen);

            try { outputStream = connection.openOutputStream(); }
            catch (IOException e) { outputStream = null; }

            // A failed openOutputStream is turned into null above so both cases end in this one
            // HttpException.
            if(outputStream == null) throw new HttpException(this, "Client's request stream not initialized: reset by peer or timeout");

            if (!isGet)
            {
                // GET writes no body; the stream is still opened, and a POST writes the buffered
                // bytes first.
                flushTo(outputStream, baos);

                if(multipart)
                {
                    if (partType.length() > 0)
                    {
                        // Running out of memory while copying is turned into an IOException, which
                        // prepareConnection wraps as an HttpException.
                        try { FileFinder.copyFile(fullName, outputStream); }
                        catch (OutOfMemoryError ee) { TextUtils.log("* os.flush() not supported: Out of memory occurred"); throw new IOException("" + ee); }
                    }

                    // The closing delimiter goes last, after any file bytes, matching the length
                    // worked out earlier.
                    outputStream.write(bodyEndBoundary.getBytes());
                    outputStream.flush();
                }
            }
        }
        finally
        {
            // The buffer is closed on both the success and the failure path.
            TextUtils.closeQuietly(baos);
        }
    }

    /**
    *  Close any previous connection and send the request.
    */
    protected final void prepareConnection() throws HttpException
    {
        try
        {
            // Earlier streams and the connection are always released first, even when the request
            // is then skipped.
            this.closeConnection();

            // When aborted, nothing is sent and connection stays null.
            if (HttpTransfer.aborted) return;

            this.writeRequest();
        }
        catch (HttpException e)
        {
            // HttpExceptions pass through unchanged; any other failure is wrapped with the
            // "sendRequest(): " prefix.
            throw e;
        }
        catch (Exception e)
        {
            throw new HttpException(this, "sendRequest(): " + e);
        }
    }

    /**
    *  Retrieve server stream (HTTP response) header.
    *  If any error occurs (might include an empty string) return an empty string.
    *
    *  @param  _name - String header name for search
    *  @return Response header value String or empty implying error
    */
    private String getHeader(String _name)
    {
        String value = "";

        try { value = connection.getHeaderField(_name); }
        catch (Exception e) {}

        // A missing header or a failed lookup both give "", so callers can trim and compare
        // without a null check.
        return (value == null) ? "" : value;
    }

    private int getResponseCode()
    {
        // -1 stands for a failed lookup; transmit maps it, like any code other than 200, to its
        // result 2.
        int rc = -1;

        try { rc = connection.getResponseCode(); }
        catch (Exception e) { TextUtils.log("getResponseCode():" + e); }

        return rc;
    }

    /**
    *  Read the server response (HTTP response) headers and body.
    *  Response code 200 may be accompanied with timeout marker.
    *
    * @return 1 if the timeout marker is set, 0 on success, 2 on any other
    *         response code, -1 if aborted or the body could not be read
    */
    protected final int transmit() throws HttpException
    {
        try
        {
            int rc = 0;

            // With USE_PARSE_DELAY the input stream is tried up to 20 times with 500 ms pauses,
            // about ten seconds in all, and the response code is read only afterwards.
            if (TextUtils.getAppPropertyBoolOr("USE_PARSE_DELAY", false)) {
                for (int n = 0; n < 20; ++n) {
                    try {
                        if(HttpTransfer.aborted) return -1;
                        inputStream = connection.openInputStream(); // InputStream
                        if(inputStream != null)	break;
                        else pause(500);
                    } 
                    catch (Exception e) { pause(500); inputStream = null; }
                }
                rc = getResponseCode();
            }
            else {
                rc = getResponseCode();
                inputStream = connection.openInputStream(); // Stream
            }

            // A null stream, whether after all retries or from the direct open, ends the call with
            // an HttpException.
            if(inputStream == null) throw new HttpException(this, "Server's response stream not retreived: reset by peer or timeout");

            switch (rc)
            {
                case (HttpConnection.HTTP_OK): // 200
                {
                    // The X-IMEI header is passed on for storage; it is "" when absent.
                    HandsetCanvas.storeImei(this.getHeader("X-IMEI"));

                    // 1: TimeoutMarker; 0: NORMAL
                    if (this.getHeader(timeoutMarker).trim().equals("1"))
                    {
                        // A timeout marker value of "1" leaves no body and returns 1 without
                        // reading headers further.
                        responseBody = null;

                        return 1;
                    }

                    // Abort is checked between steps so a cancelled transfer stops with -1 as
                    // early as possible.
                    if(HttpTransfer.aborted) return -1;

                    // Strip the parameters from the mime-type
                    this.contentType = this.getHeader("Content-Type");
                    int divider = this.contentType.indexOf(";");
                    // Parameters are cut off, so "text/html; charset=UTF-8" becomes "text/html"; a
                    // ";" at index 0 is not treated as a divider and keeps the whole value.
                    this.contentType = this.contentType.substring(0, ((divider > 0) ? divider : this.contentType.length()));

                    // The cookie header name comes from COOKIE_DEF and defaults to Set-Cookie.
                    this.parseCookies(this.getHeader(TextUtils.getAppPropertyOr("COOKIE_DEF", "Set-Cookie")));

                    if(HttpTransfer.aborted) return -1;

                    // getLength returns -1 when the length is unknown; the Content-Length header
                    // is then parsed, with -1 as the default.
                    this.responseLength = (int) connection.getLength(); // long to int
                    if(this.responseLength == -1) this.responseLength = TextUtils.parseIntOrDefault(this.getHeader("Content-Length"), -1);

                    if(HttpTransfer.aborted) return -1;

                    // When procedure is busy, the length is handed to procedure.start as a string,
                    // the body is not read here, and the call returns 0.
                    if (procedure.isBusy())
                    {
                        procedure.start(this.responseLength + "");

                        return 0;
                    }

                    // Transfer stream from connection to the body buffer
                    if (this.readResponse(this.responseLength) == -1)
                    {
                        return -1;
                    }

                    return 0;
                }

                default: // 404, 500 etc.
                {
                    TextUtils.log("Server's response code: " + rc);

                    // Every other code, including -1 from a failed lookup, is reported as 2.
                    rc = 2;
                }
            }

            return rc;
        }
        catch (Exception e)
        {
            // Any exception from the steps above comes back as an HttpException with the "parse():
            // " prefix.
            throw new HttpException(this, "parse(): " + e);
        }
    }
}

/*
 * Sends HTTP requests through the MIDP Connector and reads the response into the inherited client
 * state. openConnection closes any previous connection, then writeRequest builds the body, opens
 * the URL through openUrl and sets the headers. The body is either URL-encoded parameters or a
 * multipart form with at most one streamed file. receiveResponse then reads the status and
 * headers, stores the content type, cookies and length, and either reports the length to the
 * callback or hands the stream to readResponse. The connection, input and output fields are shared
 * by these steps and are opened or cleared under lock.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpClient2 extends HttpClient {
    /**
     * Set by openUrl and cleared by closeConnection; writeRequest and receiveResponse use it in
     * between.
     */
    protected HttpConnection connection = null;

    protected final void openUrl(String aPath, String aParams) throws ConnectionException {
        try {
            // The port is left out of the URL only when it is the text "80"; any other value, even
            // for https, is written after a colon.
            String uri = (secure ? "https://" : "http://") + host + ("80".equals(port) ? "" : (":" + port)) + "/";
            String url = uri + aPath + (((aParams != null) && (aParams.length() > 0)) ? ("?" + aParams) : "");
            synchronized (lock) {
                // sessionId is appended after the query string. The open happens under lock, so
                // closeConnection cannot clear the field at the same moment.
                url += sessionId;
                // With USE_HTTP_TIMEOUT the third argument asks Connector to raise timeout
                // exceptions.
                if (Tools.getBoolean("USE_HTTP_TIMEOUT", false))
                    connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
                else
                    connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            }
        } catch (IllegalArgumentException iae) {
            throw new ConnectionException(this, "Parameter is invalid");
        } catch (SecurityException se) {
            throw new ConnectionException(this, "Access to the protocol handler is prohibited", false);
        } catch (NullPointerException npe) {
            throw new ConnectionException(this, "URI isn't defined");
        } catch (ConnectionNotFoundException cnfe) {
            // Only the not-found and I/O failures set finished; the other failures leave it
            // untouched.
            finished = true;
            throw new ConnectionException(this, "Timeout occurs, or the requested protocol type isn't supported");
        } catch (IOException ioe) {
            finished = true;
            throw new ConnectionException(this, "I/O error occurs");
        } catch (Exception e) {
            Tools.log("connect(): " + e);
            throw new ConnectionException(this, "connect(): " + e);
        }
    }

    protected final void closeConnection() {
        synchronized (lock) {
            // Streams are closed before the connection, and each field is set to null so that a
            // later call finds nothing to close twice.
            Tools.close(input);
            input = null;
            Tools.close(output);
            output = null;
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception e) {
                Tools.log("disconnect(): " + e);
            } finally {
                // The field is cleared in finally, so a close that throws still leaves no stale
                // connection behind.
                connection = null;
            }
        }
    }

    private void writeRequest() throws ConnectionException, IOException {
        boolean multipart = contentType.startsWith("multipart/");
        // A GET is chosen when currentType equals secondType. A multipart GET is refused because
        // its file content has no place in a query string.
        boolean isGet = (currentType == secondType);
        if (isGet && multipart)
            throw new ConnectionException(this, "Wrong request combination: GET & multipart boundary upload");

        int contentLength = -1;
        // For a plain request the encoded parameters are built up front and later become either
        // the query or the POST body. A multipart body is written into an empty buffer further
        // down.
        ByteArrayOutputStream buffer = (!multipart) ? buildParams() : new ByteArrayOutputStream();
        try {
            String ct = "";
            String path = "";
            String name = "";
            // The boundary already begins with two dashes, and each delimiter adds two more; this
            // matches the boundary= value given in Content-Type.
            String boundary = "--" + Tools.randomBoundary();
            String footer = "\r\n--" + boundary + "--\r\n";
            if (isGet) {
                openUrl(requestPath, new String(buffer.toByteArray()));
                connection.setRequestMethod(HttpConnection.GET);
                contentType = "text/html";
                // the parameters go in the query: a GET sends no body
                contentLength = 0;
            } else {
                openUrl(requestPath, "");
                connection.setRequestMethod(HttpConnection.POST);
                if (multipart) {
                    contentType = Tools.getString("MULTIPART_CONTENT_TYPE", "multipart/form-data") + "; boundary=" + boundary;
                } else {
                    contentType = Tools.getString("POST_CONTENT_TYPE", "application/x-www-form-urlencoded");
                    // An empty form body is replaced by n=v, so a URL-encoded POST is never sent
                    // with zero bytes.
                    if (buffer.size() <= 0)
                        buffer.write("n=v".getBytes());
                    contentLength = buffer.size();
                }
            }
            connection.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
            connection.setRequestProperty("X-User-Agent", clientName);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("X-APP_PROFILE", Integer.toString(App.profile));
            String prop = Tools.getString("HANDSET_PROP", "");
            if (prop.length() > 0) {
                connection.setRequestProperty("X-Handset_Prop", prop);
            }
            prop = Tools.getString("MSISDN", "");
            // MSISDN is sent only when it is longer than two characters.
            if (prop.length() > 2) {
                connection.setRequestProperty("MSISDN", prop);
            }
 
            if (cookies.size() > 0) {
                prop = "";
                for (int cnt = 0; cnt < cookies.size(); cnt++) {
                    // Cookies are joined with "; " into one Cookie header, so a=1 and b=2 give
                    // "a=1; b=2".
                    prop += (cnt > 0 ? "; " : "") + cookies.elementAt(cnt);
                }
                connection.setRequestProperty("Cookie", prop);
            } else {
                Tools.log("*** NO Cookie");
            }
            connection.setRequestProperty("X-IMEI", Handset.getImei());
            connection.setRequestProperty("X-Handset_Platform", "J2ME_" + Handset.platform.name);

            // The content type "empty" suppresses the Content-Type header.
            if (!"empty".equals(contentType))
                connection.setRequestProperty("Content-Type", contentType);

            connection.setRequestProperty("Accept", "*/*");
            if (!isGet && multipart) {
                // Names and values are paired by index, so extra entries in the longer list are
                // ignored.
                int paramsCount = Tools.min(paramNames.size(), paramValues.size());
                boolean allowSensitiveParams = allowSensitiveParams();
                Object o;
                String paramName, paramValue;
                buffer.write("--".getBytes());
                buffer.write(boundary.getBytes());
                buffer.write("\r\n".getBytes());
                for (int cnt = 0; cnt < paramsCount; cnt++) {
                    paramName = (String)paramNames.elementAt(cnt);
                    o = paramValues.elementAt(cnt);
                    // Null values are skipped, as are the mobile and password fields unless
                    // allowSensitiveParams() allows them.
                    if ((o != null) && (allowSensitiveParams || (!"mobile".equals(paramName) && !"password".equals(paramName)))) {
                        buffer.write("Content-Disposition: form-data; name=\"".getBytes());
                        // A Hashtable value describes a file through its contenttype, filepath and
                        // filename keys; only the part header is buffered here.
                        if (o instanceof Hashtable) { // file upload
                            ct = (String)((Hashtable)o).get("contenttype");
                            path = (String)((Hashtable)o).get("filepath");
                            name = (String)((Hashtable)o).get("filename");
                            buffer.write(paramName.getBytes());
                            buffer.write("\"; filename=\"".getBytes());
                            buffer.write(UrlEncoder.encode(name));
                            buffer.write("\"\r\n".getBytes());
                            buffer.write("Content-Type: ".getBytes());
                            buffer.write(ct.getBytes());
                            buffer.write("\r\n\r\n".getBytes());
                            // the file part is the last one; its content is streamed after the buffer
                            break;
                        } else if (o instanceof String) {
                            buffer.write(paramName.getBytes());
                            buffer.write("\"\r\n\r\n".getBytes());
                            paramValue = (String)o;
                            // Text values are URL-encoded and then closed with CRLF and the next
                            // delimiter, so the buffer ends with a delimiter line before the
                            // footer is added.
                            buffer.write(UrlEncoder.encode(paramValue));
                            buffer.write("\r\n--".getBytes());
                            buffer.write(boundary.getBytes());
                            buffer.write("\r\n".getBytes());
                        }
                    }
                }
                // The length counts the buffer, the footer and, when a file part was written, the
                // file size from FileFinder. For example, 300 buffered bytes, a 40-byte footer and
                // a 1000-byte file give 1340.
                contentLength = buffer.size() + footer.length();
                // ct stays empty unless a file part was added, so it marks whether file bytes
                // follow.
                if (ct.length() > 0) {
                    long length = FileFinder.lengthOf(path + name);
                    Tools.log("File Content-Length: " + contentLength + "+" + length);
                    contentLength += length;
                }
            }
            // Every branch has set contentLength by now: 0 for GET, the buffer size for a form
            // POST, and the computed total for multipart.
            connection.setRequestProperty("Content-Length", "" + contentLength);
            try {
                // A failure to open the output stream becomes null and is reported below as a
                // ConnectionException.
                output = connection.openOutputStream();
            } catch (IOException ioe) {
                output = null;
            }
            if (output != null) {
                if (!isGet) {
                    // The buffer goes first, then the file bytes, then the footer, which is the
                    // order summed for Content-Length.
                    flushTo(output, buffer);
                    if (multipart) {
                        if (ct.length() > 0) {
                            try {
                                FileFinder.copyFile(path + name, output);
                            } catch (OutOfMemoryError oom) {
                                Tools.log("* os.flush() not supported: Out of memory occurred");
                                // Running out of memory while copying the file is rethrown as an
                                // IOException.
                                throw new IOException("" + oom);
                            }
                        }
                        output.write(footer.getBytes());
                    }
                }
            } else
                throw new ConnectionException(this, "Client's request stream not initialized: " +
                                              "reset by peer or timeout");
        } finally {
            // Closed on every path, including failures in openUrl or while writing.
            Tools.close(buffer);
        }
    }

    protected final void openConnection() throws ConnectionException {
        try {
            // Any previous connection is closed first, and an abort requested meanwhile stops
            // before a new request is written.
            closeConnection();
            if (aborted)
                return;

            writeRequest();
        } catch (ConnectionException ce) {
            // A ConnectionException passes through unchanged; any other exception is wrapped with
            // the sendRequest() prefix.
            throw ce;
        } catch (Exception e) {
            throw new ConnectionException(this, "sendRequest(): " + e);
        }
    }

    private String readHeader(String aName)  {
        String result = "";
        try {
            result = connection.getHeaderField(aName);
        } catch (Exception he) {}
        // A missing header and a failed read both give "", so callers can use trim or indexOf
        // without a null check.
        return result == null ? "" : result;
    }

    private int readResponseCode() {
        int code = -1;
        try {
            code = connection.getResponseCode();
        } catch (Exception e) {
            Tools.log("getResponseCode():\n>" + e + "<\n");
            String msg = readResponseMessage();
            // If the code cannot be read, a response message containing OK is taken as HTTP 200;
            // otherwise -1 is returned.
            if ((msg != null) && msg.indexOf("OK") != -1)
                code = HttpConnection.HTTP_OK;
        }
        return code;
    }

    private String readResponseMessage() {
        String msg = "";
        try {
            msg = connection.getResponseMessage();
        } catch (Exception e) {
            Tools.log("getResponseMessage():\n>" + e + "<\n");
        }
        return msg;
    }

    protected final int receiveResponse() throws ConnectionException {
        try {
            int responseCode = 200;
            if (Tools.getBoolean("USE_PARSE_DELAY", false)) {
                // With USE_PARSE_DELAY the input stream is tried up to 20 times with sleep(500)
                // between tries, and aborted is checked on every try. The status is read only
                // after these tries.
                for (int cnt = 0; cnt < 20; cnt++) {
                    try {
                        if (aborted)
                            return -1;
                        input = connection.openInputStream();
                        if (input != null)
                            break;
                        sleep(500);
                    } catch (Exception e) {
                        sleep(500);
                        input = null;
                    }
                }
                responseCode = readResponseCode();
            } else {
                responseCode = readResponseCode();
                input = connection.openInputStream();
            }
            if (input != null) {
                switch (responseCode) {
                    default:
                        Tools.log("Server's response code: " + responseCode);
                        // Any code other than 200 with an open stream returns 2.
                        return 2;
                    case HttpConnection.HTTP_OK:
                        Handset.setImei(readHeader("X-IMEI"));
                        // A result header equal to 1 means no body is read: response is cleared
                        // and 1 is returned.
                        if (readHeader(resultHeader).trim().equals("1")) {
                            response = null;
                            return 1;
                        } else {
                            if (aborted)
                                return -1;
                            contentType = readHeader("Content-Type");
                            int semicolon = contentType.indexOf(";");
                            // Text after the first semicolon is dropped, so "text/html;
                            // charset=utf-8" becomes "text/html". With no semicolon, or one at
                            // position 0, the whole value is kept.
                            contentType = contentType.substring(0, semicolon > 0 ? semicolon : contentType.length());
                            // The name of the cookie header can be changed through COOKIE_DEF.
                            updateCookies(readHeader(Tools.getString("COOKIE_DEF", "Set-Cookie")));
                            if (aborted)
                                return -1;
                            responseLength = (int)connection.getLength();
                            // When the connection reports no length, the Content-Length header is
                            // parsed, with -1 as the fallback.
                            if (responseLength == -1)
                                responseLength = Tools.parseIntOr(readHeader("Content-Length"), -1);
                            if (aborted)
                                return -1;
                            // With the callback enabled, only the length is reported and the body
                            // is not read here. Otherwise readResponse consumes it, and a -1 from
                            // it makes this method return -1.
                            if (callback.isEnabled()) {
                                callback.report("" + responseLength);
                            } else {
                                if (readResponse(responseLength) == -1)
                                    return -1;
                            }
                            return 0;
                        }
                }
            }
            // Reached only when no input stream could be opened.
            throw new ConnectionException(this, "Server's response stream not retreived: reset by peer or timeout");
        } catch (Exception e) {
            throw new ConnectionException(this, "parse(): " + e);
        }
    }
}

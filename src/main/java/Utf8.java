import java.io.UnsupportedEncodingException;

/**
 * UTF-8 text codec of the request and reply bodies (TextCodec elsewhere).
 */
public final class Utf8 {

    public static final byte[] encode(String s) throws UnsupportedEncodingException {
        return s.getBytes("UTF-8");
    }

    public static final String decode(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, "UTF-8");
    }
}

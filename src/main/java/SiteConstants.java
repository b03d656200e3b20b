/**
 * Where the server's pages are: the path prefix and page extension of every request, and the
 * restore part counter.
 */
public final class SiteConstants {

    /** Path prefix of the requests ("" = the server root). */
    public static String siteDir = "";

    /** Extension of the server's pages (check, sync, closeTrans, help). */
    public static String pageExt = ".ashx";

    /** The /sync part asked for next; 1 at the start of a restore. */
    public static int nextSyncPart = 1;
}

import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * Parses an item list from a <code>String</code> line by line and makes it
 * available as a series of <code>Item</code> objects.
 */
public class ItemListParser
{
    /**
     * Vector of all parsed items of the list
     */
    protected Vector parts = null;

    /**
     * current parsed <code>Item</code>
     */
    private Item currentItem;

    /**
     * Creates an empty list
     */
    public ItemListParser()
    {
        parts = new Vector();
    }

    /**
     * Instantiates a <code>ItemListParser</code> object and starts the parsing.
     * 
     * @param data
     *                content of the list in string format
     * @exception ItemListException
     *                    if an error occurs
     */
    public ItemListParser(String data) throws ItemListException
    {
        this();
        parse(data);
    }

    /**
     * Parses the given string
     * 
     * @param data
     *                the string to parse
     * @exception ItemListException
     *                    if an error occurs
     */
    private void parse(String data) throws ItemListException
    {
        try
        {
            int pos = 0, lineEnd = 0;
            /* currentItem fresh start */
            currentItem = null;

            /* clear up old data */
            parts = new Vector();

            // The text is split on '\n'. A '\r' at the end of a line is removed by the trim in
            // parseLine.
            while (data.indexOf("\n", pos) != -1)
            {
                try
                {
                    lineEnd = data.indexOf("\n", pos);
                    parseLine(data.substring(pos, lineEnd));
                }
                catch (Exception exception)
                {
                    // A line that fails to parse throws away the current item, so the lines that
                    // follow are ignored until the next header.
                    currentItem = null;
                }
                pos = lineEnd + "\n".length();
            }

            // A last line without a newline is still parsed.
            if (pos < data.length())
                parseLine(data.substring(pos));

            // The last open item is added only here, because items are otherwise added when the
            // next header appears.
            if (currentItem != null)
                parts.addElement(currentItem);

        }
        catch (Exception exception)
        {
            // Items parsed before the error are left in parts.
            throw new ItemListException(this, "parse(): " + exception);
        }

        currentItem = null;
    }

    /**
     * Parses a single line and adds its contents to the current
     * <code>Item</code>.
     * 
     * @param s
     *                the line to parse
     */
    public final void parseLine(String s)
    {
        String line;
        // trim and unescape
        line = unescape(s.trim());

        // Each header line closes the item before it and starts a new one. Contact, meeting and
        // task all use ContactItem.
        if ("#=Contact".equals(line))
        {
            if (currentItem != null)
                parts.addElement(currentItem);

            currentItem = null;
            currentItem =
                    new ContactItem(this,
                            "#=Contact");

            currentItem.type = line;
        }
        else if ("#=Meeting".equals(line))
        {
            if (currentItem != null)
                parts.addElement(currentItem);

            currentItem = null;
            currentItem =
                    new ContactItem(this,
                            "#=Meeting");

            currentItem.type = line;
        }
        else if ("#=Task".equals(line))
        {
            if (currentItem != null)
                parts.addElement(currentItem);

            currentItem = null;
            currentItem =
                    new ContactItem(this,
                            "#=Task");

            currentItem.type = line;
        }
        else if ("#=File".equals(line))
        {
            if (currentItem != null)
                parts.addElement(currentItem);

            currentItem = null;
            currentItem = new FileItem(this);

            currentItem.type = line;
        }
        // no current item for the line
        else if (currentItem == null)
            return;
        // parse entry: key[:tag]=value
        else
        {
            int equalsPos = line.indexOf("=");

            // A line with no '=' or with an empty key is ignored. For example, "=x" is dropped.
            if (equalsPos >= 1)
            {
                String key = line.substring(0, equalsPos);
                String value = line
                        .substring(equalsPos + 1);
                String tag = "";

                // A key such as "TEL:HOME=123" is stored with key "TEL", tag "HOME" and value
                // "123".
                if (key.indexOf(":") > 0)
                {
                    tag = Util.afterChar(key, ':');
                    key = Util.beforeChar(key, ':');
                }
                currentItem.addField(key, tag, value);
            }
        }
    }

    /**
     * Returns all items separated by a random boundary line.
     * 
     * @return the item list as string
     */
    public final String toString()
    {
        StringBuffer result = new StringBuffer("");
        String boundary = null;
        // A negative random value is made positive. Integer.MIN_VALUE stays negative and its hex
        // form has no minus sign.
        int rnd = new Random(new Date().getTime()).nextInt();

        if (rnd < 0)
            rnd = -rnd;

        boundary =
                "--" + "VItmLst_"
                        + Integer.toHexString(rnd).toUpperCase() + "\r\n";

        boolean divider = false;

        // concatenate the parts
        int count = 0;
        if (parts != null)
            count = parts.size();
        for (int i = 0; i < count; i++)
        {
            result.append(boundary);
            result.append(parts.elementAt(i).toString());
            divider = true;
        }

        // closing boundary
        if (divider)
        {
            // The closing boundary is the boundary line with "--" added, and it appears only when
            // there is at least one item.
            result.append(boundary.trim()).append('-')
                    .append('-').append('\r').append('\n');
        }
        return result.toString();
    }

    /**
     * Returns the item at the given index.
     * 
     * @return the item
     */
    public final Item getPart(int index)
    {
        return (Item) parts.elementAt(index);
    }

    /**
     * Returns number of items in the list.
     * 
     * @return the number of items in the list
     */
    public final int partCount()
    {
        return parts.size();
    }

    /**
     * Looks up the given <i>key</i> string in the given <i>keys </i>string array
     * and returns the appropriate <i>sub</i> char in <i>subs </i> array. If no
     * match is found, the <i>key</i> string is returned.
     * 
     * @param key
     *                key string to lookup for
     * @param keys
     *                keys array
     * @param subs
     *                subs array
     * @return <i>sub </i> char substitution from the given array that
     *         corresponds to the <i>key</i> parameter
     */
    public static final String lookupEscape(String key,
            String[] keys, char[] subs)
    {
        String result = key;

        int count = keys.length;
        for (int i = 0; i < count; i++)
            // get subs if found
            if (key.equals(keys[i]))
            {
                result = "" + subs[i];
                break;
            }

        return result;
    }

    /**
     * Unescapes a string value and return the unescaped results.<br>
     * 
     * @param s
     *                string to unescape
     * @return unescaped string
     */
    protected static final String unescape(String s)
    {
        // These are the only codes that get decoded. Any other %xx sequence is kept as it is
        // written. Note that "%09" becomes a space, not a tab.
        String escapeSrc[] =
        { "%0D", "%0d", "%0A", "%0a", "%3C", "%3c", "%3E", "%3e", "%09", "%25"};

        char escapeDest[] =
        { '\r', '\r', '\n', '\n', '<', '<', '>', '>', ' ', '%'};

        int len = s.length();
        StringBuffer val = new StringBuffer(len);
        try
        {

            int strpos = 0, pos = 0;

            // go through the string and search for escaped characters
            while (strpos < len && s.indexOf('%', strpos) != -1)
            {
                pos = s.indexOf('%', strpos);

                val.append(s.substring(strpos, pos));

                // A '%' with fewer than two characters after it is copied as is, to the end of the
                // string.
                if (pos < len - 2)
                {
                    String subs =
                            lookupEscape(
                                    s.substring(pos, pos + 3),
                                    escapeSrc, escapeDest);

                    val.append(subs);
                }
                else
                {
                    val.append(s.substring(pos));
                }

                // The position moves past the three-character code whether or not it matched.
                strpos = pos + 3;
            }

            // append the rest
            if (strpos < len)
                val.append(s.substring(strpos));
        }
        catch (Exception exception)
        {
        }

        return val.toString();
    }

}

/*
 * Extends the five-attribute base with an ordered list of named entries. setValue upper-cases the
 * name, trims the value and gives the base first refusal. Any name the base rejects is appended as
 * a new ItemEntry, so repeats are kept. getValue returns the base value plus the first matching
 * entry's extra, and getValues lists every match. getAttr and removeAttr match both name and
 * numeric companion. toString writes the base block followed by one "NAME:count=extra" line per
 * entry.
 */
import java.util.Vector;

public class VItem extends PropertyBase
{
    private Vector entries;
    private final VItemListParser parser;
        
    public VItem(VItemListParser subParser, String key)
    {
        // base
        super(subParser);
        
        parser = subParser;
        header = key;
        entries = new Vector();    
    }
    
    public final String getValue(String name)
    {
        // An unknown base name gives "". Entry names are compared exactly and are stored
        // upper-cased, so a lower-case name finds the base attribute but no entry.
        String value = super.getValue(("" + name).toUpperCase());
        
        if(value == null)
            value = "";
        
        for(int i=0; i<entries.size(); ++i)
        {
            ItemEntry item = (ItemEntry) entries.elementAt(i);
            
            if(name.equals(item.readName()))
            {
                value += ItemEntry.readExtra(item);
                break;
            }
        }
            
        return value;
    }
    
    public final String getField(int n)
    {
        // Fields are entries named by their number, so getField(3) looks up the name "3".
        return getValue("" + n);
    }
    
    public final String getValues(String name)
    {
        String extra = "";
        
        for(int i=0; i < entries.size(); ++i)
        {
            ItemEntry item = (ItemEntry) entries.elementAt(i);
            
            // Each match adds a "count=extra" line ending in CRLF. No match gives "".
            if(name.equals(item.readName()))
                extra += ("" + item.readCount() + '=' + ItemEntry.readExtra(item) + "\r\n");
        }
        
        return extra;        
    }

    public final boolean setValue(String name, String companion, String value)
    {
        // Upper-casing first lets the base's case-sensitive check accept "id" as ID. The result is
        // always true, even when the value is stored as a new entry.
        name = name.toUpperCase();
        value = value.trim(); 

        // is the value in the base found
        boolean known = super.setValue(name, companion, value);
        
        if(known == false)
        {
            // Duplicate names are kept as separate entries in insertion order. getValue and
            // getAttr return the first of them.
            entries.addElement(new ItemEntry(parser, name, companion, value));
        }
        
        return true;
    }
    
    public final String toString()
    {
        StringBuffer ret = new StringBuffer("");
        
        ret.append(super.toString());
        
        for(int i=0; i<entries.size(); ++i)
        {
            ItemEntry val = (ItemEntry) entries.elementAt(i);
            ret.append(ItemEntry.readNameOf(val) + ":" + ItemEntry.readCountOf(val) + "=" + ItemEntry.readExtra(val) + "\r\n");
        } 
        
        return ret.toString();       
    }

    /**
     * Value of the first entry with this name and companion (e.g. "106", "1" for NAME element 1),
     * "" when there is none.
     */
    public final String getAttr(String name, String companion)
    {
        // The companion is compared as an int against each entry's count, so "01" and "1" select
        // the same entry.
        int count = TextUtils.parseIntSafe(companion);
        for(int i=0; i<entries.size(); ++i)
        {
            ItemEntry item = (ItemEntry) entries.elementAt(i);
            if(name.equals(item.readName()) && count == item.readCount())
                return ItemEntry.readExtra(item);
        }
        return "";
    }

    /**
     * Drops every entry with this name and companion.
     */
    public final void removeAttr(String name, String companion)
    {
        int count = TextUtils.parseIntSafe(companion);
        // The loop walks backwards so that removing an element does not skip the one that shifts
        // into its index.
        for(int i=entries.size() - 1; i>=0; --i)
        {
            ItemEntry item = (ItemEntry) entries.elementAt(i);
            if(name.equals(item.readName()) && count == item.readCount())
                entries.removeElementAt(i);
        }
    }
}

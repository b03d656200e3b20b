import java.util.Vector;

import javax.microedition.pim.PIMList;

/**
 * index and groupIndex stay -1 until set. name must not be null, since it is copied into a new
 * String.
 */
public class PimListEntry
{
    public int index = -1;
    public int groupIndex = -1;
    
    public PIMList list = null;
    public String title = null;
    public int type = 3; 
    public boolean checked = false;
    public Vector items = null;
    
    public PimListEntry(int n, PIMList l, int n2, String name)
    {
        index = n;
        list = l;
        groupIndex = n2;
        title = new String(name);
    }
}

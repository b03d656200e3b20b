import java.util.Vector;

import javax.microedition.pim.PIMList;

/**
 * index and groupIndex stay -1 until set. name must not be null, since it is copied into a new
 * String.
 */
public class ListInfo
{
    public int index = -1;
    public int type = -1;
    
    public PIMList pimList = null;
    public String title = null;
    public int mode = 3; 
    public boolean opened = false;
    public Vector items = null;
    
    public ListInfo(int n, PIMList l, int n2, String name)
    {
        type = n;
        pimList = l;
        index = n2;
        title = new String(name);
    }
}

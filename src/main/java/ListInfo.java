import java.util.Vector;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

/**
 * index and type stay -1 until set. name must not be null, since it is copied into a new
 * String.
 */
public class ListInfo
{
    public int index = -1;
    public int type = -1;
    
    public PIMList pimList = null;
    public String title = null;
    public int mode = PIM.READ_WRITE; 
    public boolean opened = false;
    public Vector items = null;
    
    public ListInfo(int listType, PIMList list, int listIndex, String name)
    {
        type = listType;
        pimList = list;
        index = listIndex;
        title = new String(name);
    }
}

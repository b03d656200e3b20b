/**
* Structure for item name, path, URI, pending state,
* item type and flags.
*/
public class ItemId
{
    /** Item name */
    public String title;

    /** Item path */
    public String path;

    /** Item URI */
    public String hash;

    /** Pending state of the item */
    protected boolean missing;

    /** Item type */
    public byte state;

    /** Item flags */
    public int revision;

    public final void init(String name, String path, String uri, int flags, byte type)
    {
        this.title = name;
        this.path = path;
        this.hash = uri;
        this.missing = false;
        this.revision = flags;
        this.state = type;
    }

    public ItemId(String name, String path, String uri, int flags, byte type)
    {
        this.init(name, path, uri, flags, type);
    }
    // ItemDescriptor()
}

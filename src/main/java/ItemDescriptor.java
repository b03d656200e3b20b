/**
* Structure for item name, path, URI, pending state,
* item type and flags.
*/
public class ItemDescriptor
{
    /** Item name */
    public String name;

    /** Item path */
    public String path;

    /** Item URI */
    public String uri;

    /** Pending state of the item */
    protected boolean pending;

    /** Item type */
    public byte type;

    /** Item flags */
    public byte flags;

    public final void init(String name, String path, String uri, byte flags, byte type)
    {
        this.name = name;
        this.path = path;
        this.uri = uri;
        this.pending = false;
        this.flags = flags;
        this.type = type;
    }

    public ItemDescriptor(String name, String path, String uri, byte flags, byte type)
    {
        this.init(name, path, uri, flags, type);
    }
    // ItemDescriptor()
}

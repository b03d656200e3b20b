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
    public int lastAction;

    public final void init(String title, String path, String hash, int lastAction, byte state)
    {
        this.title = title;
        this.path = path;
        this.hash = hash;
        this.missing = false;
        this.lastAction = lastAction;
        this.state = state;
    }

    public ItemId(String title, String path, String hash, int lastAction, byte state)
    {
        this.init(title, path, hash, lastAction, state);
    }
}

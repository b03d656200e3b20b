/**
* Structure for item title, path, hash, missing state,
* item state and last action.
*/
public class ItemId
{
    /** Item title */
    public String title;

    /** Item path */
    public String path;

    /** Item hash */
    public String hash;

    /** Missing state of the item */
    protected boolean missing;

    /** Item state */
    public byte state;

    /** Item last action */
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

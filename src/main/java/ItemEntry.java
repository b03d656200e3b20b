/**
 * Holds a name, an extra string and a count parsed from text with TextUtils.parseIntSafe. These
 * are exposed through instance getters and through static accessors that take the entry as an
 * argument.
 */
class ItemEntry {
 
    private final VItemListParser owner;
    private int count;
    private String name;
    private String extra;

    public ItemEntry( VItemListParser owner, String name, String count,
                          String extra) {
    	
        this.owner = owner;

        this.name = name;
        this.count = TextUtils.parseIntSafe(count);
        
        this.extra = extra;
    }

    public final String readName() {
        return name;
    }

    public final int readCount() {
        return count;
    }

    static final String readExtra(ItemEntry entry) {
        return entry.extra;
    }
 
    static final int readCountOf(ItemEntry entry) {
        return entry.count;
    }

    static final String readNameOf(ItemEntry entry) {
        return entry.name;
    }
}

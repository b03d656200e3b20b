/**
 * No field is reassigned outside the constructor.
 */
class ItemEntry {
 
    private final VItemListParser owner;
    private int count;
    private String name;
    private String extra;

    public ItemEntry( VItemListParser pname, String name, String count,
                          String pinfo) {
    	
        this.owner = pname;

        this.name = name;
        // The count arrives as text.
        this.count = TextUtils.parseIntSafe(count);
        
        this.extra = pinfo;
    }

    public final String readName() {
        return name;
    }

    public final int readCount() {
        return count;
    }

    /**
     * These static readers return the same fields as the instance getters.
     */
    static final String readExtra(ItemEntry entry1) {
        return entry1.extra;
    }
 
    static final int readCountOf(ItemEntry entry1) {
        return entry1.count;
    }

    static final String readNameOf(ItemEntry entry1) {
        return entry1.name;
    }
}

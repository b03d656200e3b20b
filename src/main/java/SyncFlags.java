/**
 * The per-type sync flags packed into one long: four bits per item type (contacts 1, events 2,
 * to-dos 4, images 64, audio 128, video 256), at 4 * (bit number of the type). In each nibble
 * 8 = the type takes part, 4 = adds, 2 = updates, 1 = deletes are allowed.
 */
public class SyncFlags {

    private static int shiftOf(int category) {
        int shift = 0;
        while (category > 1) {
            category >>= 1;
            shift += 4;
        }
        return shift;
    }

    /** The nibble of a type; 0 for an unknown type (-1). */
    public static int getFilter(long flags, int category) {
        return category <= 0 ? 0 : (int) ((flags >> shiftOf(category)) & 15);
    }

    public static boolean isSet(int nibble, int bit) {
        return (nibble & bit) != 0;
    }

    /** Whether the action (4 add, 2 update, 1 delete) is allowed for the type. */
    public static boolean isAllowed(long flags, int category, int action) {
        return isSet(getFilter(flags, category), action);
    }

    /** Whether any media type takes part. */
    public static boolean hasExtendedFlags(long flags) {
        return isSet(getFilter(flags, 64), 8) || isSet(getFilter(flags, 128), 8) || isSet(getFilter(flags, 256), 8);
    }

    /** Whether the item types (ITEM_TYPES) include media. */
    public static boolean hasHighFlags(int itemTypes) {
        return (itemTypes & (64 | 128 | 256)) != 0;
    }

    /** Puts the nibble at every type of the item-type mask. */
    public static long packFlags(int nibble, int itemTypes) {
        long flags = 0;
        for (int type = 1; type <= 256; type <<= 1) {
            if ((itemTypes & type) != 0) {
                flags |= ((long) nibble) << shiftOf(type);
            }
        }
        return flags;
    }

    /** The restore mask of a restore with every type ticked, as RestoreForm starts it. */
    public static long defaultPacked() {
        return packFlags(10, 1 | 6 | 64 | 128 | 256);
    }

    /** The item types (mask of 1, 2, 4, 64, 128, 256) that take part in the flags. */
    public static int typesOf(long flags) {
        int types = 0;
        for (int type = 1; type <= 256; type <<= 1) {
            if (isSet(getFilter(flags, type), 8)) {
                types |= type;
            }
        }
        return types;
    }
}

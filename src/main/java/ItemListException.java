/**
 * Thrown when an item list (the record text of a sync) cannot be parsed.
 */
public class ItemListException extends Exception {

    public ItemListException(Object parser, String message) {
        super(message);
    }
}

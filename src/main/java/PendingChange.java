/**
 * One local change waiting to be sent (backup) or recorded (restore): a PIM item or a media file
 * that is new (status 1), changed (2) or gone (3). order stays -1 until the change is accepted;
 * FolderList.applyPendingChanges then writes it into the known-item list.
 */
public class PendingChange {
    /** -1 until accepted (sent and confirmed, or recorded locally). */
    public int order = -1;
    /** Item type: 1 contacts, 2 events, 3 to-dos, 448 files. */
    public int length;
    /** Index of the list within its type. */
    public int kind;
    /** Local UID of the item, or the file path. */
    public String key;
    /** Server id (or remote path) of the item, "" for a new one. */
    public String content;
    /** Hash of the item text, or the file fingerprint. */
    public String hash;
    /** 1 insert, 2 update, 3 delete. */
    public int status;
    /** The record sent to the server ("#=Contact", "$A=", "ID=", "UI=" and the field lines). */
    public String data = "";

    /** A file change of the list db. */
    public PendingChange(String key, String content, int status, ListInfo db) {
        this.key = key;
        this.content = content;
        this.status = status;
        this.hash = FileFinder.getFingerprint(key);
        this.length = db.type;
        this.kind = db.index;
    }

    /** A PIM item change: its record, server id, local UID, hash, type, list index and status. */
    public PendingChange(String data, String content, String key, String hash, int length, int kind, int status) {
        this.data = data;
        this.content = content;
        this.key = key;
        this.hash = hash;
        this.length = length;
        this.kind = kind;
        this.status = status;
    }
}

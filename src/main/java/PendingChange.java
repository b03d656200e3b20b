/**
 * One local change waiting to be sent (backup) or recorded (restore): a PIM item or a media file
 * that is new (status 1), changed (2) or gone (3). order stays -1 until the change is accepted;
 * FolderList.applyPendingChanges then writes it into the known-item list.
 */
public class PendingChange {
    /** -1 until accepted (sent and confirmed, or recorded locally). */
    public int order = -1;
    /** Item type: 1 contacts, 2 events, 3 to-dos, 448 files. */
    public int type;
    /** Index of the list within its type. */
    public int listIndex;
    /** Local UID of the item, or the file path. */
    public String key;
    /** Server id (or remote path) of the item, "" for a new one. */
    public String serverId;
    /** Hash of the item text, or the file fingerprint. */
    public String hash;
    /** 1 insert, 2 update, 3 delete. */
    public int status;
    /** The record sent to the server ("#=Contact", "$A=", "ID=", "UI=" and the field lines). */
    public String data = "";

    /** A file change of the list db. */
    public PendingChange(String key, String serverId, int status, ListInfo db) {
        this.key = key;
        this.serverId = serverId;
        this.status = status;
        this.hash = FileFinder.getFingerprint(key);
        this.type = db.type;
        this.listIndex = db.index;
    }

    /** A PIM item change: its record, server id, local UID, hash, type, list index and status. */
    public PendingChange(String data, String serverId, String key, String hash, int type, int listIndex, int status) {
        this.data = data;
        this.serverId = serverId;
        this.key = key;
        this.hash = hash;
        this.type = type;
        this.listIndex = listIndex;
        this.status = status;
    }
}

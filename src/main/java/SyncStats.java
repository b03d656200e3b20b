/**
 * Statistics of one sync session (AppState.report.stats): records that arrived per type
 * (FolderList.importData), records applied to the phone's lists per type (PimSync), and the
 * added / updated / deleted / failed / skipped counts, pending until the last part arrived.
 */
public class SyncStats {
    public int contactCount, eventCount, todoCount;
    public int contacts, events, todos;
    public int added, updated, deleted, errors, skipped;
    public int pendingAdded, pendingUpdated, pendingDeleted, pendingErrors, pendingSkipped;
}

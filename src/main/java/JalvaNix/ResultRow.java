package JalvaNix;

/** A row of a replicated source, with the id of the replication it belongs to. */
public class ResultRow {
    private final String targetId;

    public ResultRow(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }
}

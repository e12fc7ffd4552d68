package JalvaNix;

public interface BatchHandler {
    BatchResult executeBatch(ResultSource rows, TableRef table, BatchOptions options) throws Exception;
}

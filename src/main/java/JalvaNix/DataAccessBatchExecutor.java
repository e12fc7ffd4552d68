package JalvaNix;

public class DataAccessBatchExecutor extends BatchExecutor {
    private final BaseDataAccess dataAccess;

    public DataAccessBatchExecutor(BaseDataAccess dataAccess) {
        super(null);
        this.dataAccess = dataAccess;
    }
}

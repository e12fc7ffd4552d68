package JalvaNix;

public class CsvAccessor extends BaseDataAccess {
    private CsvConfig csvConfig;
    private String filePath;

    public CsvAccessor(DataAccessConfig config) {
        super(config);
    }

    public void setConfig(CsvConfig csvConfig) {
        this.csvConfig = csvConfig;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}

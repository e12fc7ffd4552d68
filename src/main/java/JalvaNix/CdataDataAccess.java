package JalvaNix;

public class CdataDataAccess extends BaseDataAccess {
    private final String name;
    private final DriverLoader loader;

    public CdataDataAccess(DataAccessConfig config, String name, DriverLoader loader) {
        super(config);
        this.name = name;
        this.loader = loader;
    }
}

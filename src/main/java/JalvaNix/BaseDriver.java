package JalvaNix;

public abstract class BaseDriver {
    protected DriverConfig settings;

    public BaseDriver(DriverConfig settings) {
        this.settings = settings;
    }

    public String getDriverName() {
        return getClass().getSimpleName();
    }

    public String getProviderName() {
        return getDriverName();
    }

    protected void initialize(boolean create) throws Exception {
        if (create || settings == null) {
            settings = createSettings();
        }
    }

    protected DriverConfig createSettings() {
        return new DriverConfig();
    }
}

package JalvaNix;

public abstract class BaseDriver {
    protected DriverConfig settings;

    public BaseDriver(DriverConfig settings) {
        this.settings = settings;
    }

    public String getDriverName() {
        throw new UnsupportedOperationException();
    }

    public String getProviderName() {
        throw new UnsupportedOperationException();
    }

    protected void initialize(boolean create) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected DriverConfig createSettings() {
        return new DriverConfig();
    }
}

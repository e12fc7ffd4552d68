package JalvaNix;

public class DriverConfig {
    public boolean enabled;
    public boolean cdsEnabled;
}

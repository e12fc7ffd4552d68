package JalvaNix;

/** Driver implementation for CDS. */
public class CdsDriver extends BaseDriver {

    // {{ BaseDriver implementation

    /**Create a driver for a specific connection. */
    public CdsDriver(DriverConfig connection) {
        super(connection);
    }

    /**Return the driver name. */
    @Override
    public String getDriverName() {
        return "CDS";
    }

    /**Initialize the current driver instance. */
    @Override
    protected void initialize(boolean create) throws Exception {
        // The base initialization runs first. The settings object built here, with CDS enabled, is
        // then the one left in place.
        super.initialize(create);
        initCdsSettings();
    }

    // }}

    // {{ Implementation details

    /**Returns true if the URL looks like it might be a CDS connection
     * string.
     */
    public static boolean isCdsUrl(String url) {
        // Null or empty is never a CDS URL. Otherwise only an exact match on either name counts,
        // ignoring case, so a longer connection string containing them does not.
        return !StringUtil.isNullOrEmpty(url) &&
            (StringUtil.equalsIgnoreCase(url,  "CDS") ||
             StringUtil.equalsIgnoreCase(url,  "cdata.jdbc.cds.CDSDriver"));
    }

    /**Initialize the core driver settings used to perform any work. */
    private void initCdsSettings() {
        // A new settings object is created on every call, so values held in the previous one are
        // discarded.
        settings = createSettings();
        settings.cdsEnabled = true;
    }

    // }}
}

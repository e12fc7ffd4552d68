/*
 * Driver for the Dynamics365 provider; once base initialisation finishes, it replaces the
 * inherited settings with a newly created, enabled set.
 */
package JalvaNix;

public class Dynamics365Driver extends BaseDriver {

    public Dynamics365Driver(final DriverConfig config) {
        super(config);
    }

    @Override
    public String getProviderName() {
        return "Dynamics365";
    }

    @Override
    protected void initialize(final boolean flag) throws Exception {
        super.initialize(flag);

        configureConnection();
    }

    public static boolean isDynamics365Url(final String url) {
        // Matches only the whole string, ignoring case, against the short provider name or the
        // full driver class name.
        return !StringUtil.isNullOrEmpty(url) && ((StringUtil.equalsIgnoreCase(url, "Dynamics365") ||
                StringUtil.equalsIgnoreCase(url, "cdata.jdbc.dynamics365.Dynamics365Driver")));
    }

    private void configureConnection() {
        settings = createSettings();
        settings.enabled = true;
    }
}

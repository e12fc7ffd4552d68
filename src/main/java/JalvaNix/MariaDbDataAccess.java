/*
 * Gives MariaDB access by handing the work to a CdataDataAccess built around the loaded driver
 * class. The constructor loads the driver and installs the delegate. getOptions turns on
 * delegation of queries and metadata, and driver settings come from the delegate. Asking for a
 * connection URL always throws.
 */
package JalvaNix;

import java.util.HashMap;

public class MariaDbDataAccess extends BaseDataAccess
{
    private CdataDataAccess dataAccess;

    public MariaDbDataAccess(DataAccessConfig config)
    {
        super(config);

        if (dataAccess == null)
        {
            DriverLoader loader = null;
            try
            {
                loader = DriverLoader.loadDriver("cdata.jdbc.mariadb.MariaDBDriver");
            }
            catch (Exception e)
            {
                // Any failure to load the driver is rethrown unchecked, so construction fails
                // instead of going on without a delegate.
                throw new RuntimeException("[MariaDB] Creating CDATAMariaDBDataAccess is failed.", e);
            }

            this.dataAccess = new CdataDataAccess(config, "MariaDB", loader);
            this.setDelegate(this.dataAccess);
        }
    }

    @Override
    public AccessOptions getOptions()
    {
        // The base options are stored in the inherited field before both delegation flags are
        // turned on, so the field and the return value are the same object.
        this.accessOptions = super.getOptions();
        
        accessOptions.delegateQueries = true;
        accessOptions.delegateMetadata = true;

        return accessOptions;
    }

    @Override
    public String getDataSourceName()
    {
        return "MariaDB";
    }

    @Override
    protected DriverLoader createDriver( String driverName, String driverList, HashMap<String, String> sourceList) throws Exception
    {
        return DriverLoader.loadDriver("cdata.jdbc.mariadb.MariaDBDriver");
    }

    @Override
    protected DriverConfig getDriverSettings()
    {
        return dataAccess.getDriverSettings();
    }

    @Override
    protected String getConnectionUrl(HashMap<String, String> sourceList) throws Exception
    {
        throw new PrefixedException("MariaDB", "The CDatMariaDB could not invoked this method.");
    }
    
    public static boolean isMariaDbDriver(String driverName)
    {
        // Null or empty names give false; any other name containing "mariadb" in any case gives
        // true, e.g. "org.mariadb.jdbc.Driver".
        return (!StringUtil.isNullOrEmpty(driverName) &&
                (StringUtil.contains(driverName, "mariadb", true) ||
                        StringUtil.contains(driverName, "cdata.jdbc.mariadb.MariaDBDriver", true)));
    }
}

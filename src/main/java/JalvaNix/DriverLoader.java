package JalvaNix;

/** A JDBC driver loaded by class name, through the thread's context class loader. */
public class DriverLoader {
    private final java.sql.Driver driver;

    public DriverLoader(java.sql.Driver driver) {
        this.driver = driver;
    }

    public static DriverLoader loadDriver(String className) throws Exception {
        Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        return new DriverLoader((java.sql.Driver) type.getDeclaredConstructor().newInstance());
    }

    public java.sql.Driver getDriver() {
        return driver;
    }
}

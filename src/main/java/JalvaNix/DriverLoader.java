package JalvaNix;

public class DriverLoader {
    public static DriverLoader loadDriver(String className) throws Exception {
        throw new UnsupportedOperationException();
    }
}

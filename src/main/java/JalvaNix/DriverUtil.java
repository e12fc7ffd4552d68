package JalvaNix;

import java.sql.SQLException;

public class DriverUtil {
    public static SQLException sqlException(String message) {
        return new SQLException(message);
    }
}

package JalvaNix;

import java.sql.JDBCType;

public class TypeUtil {

    public static int toSqlType(String name) {
        try {
            return JDBCType.valueOf(name.trim().toUpperCase()).getVendorTypeNumber();
        } catch (RuntimeException e) {
            return -99;
        }
    }

    public static String typeName(int sqlType) {
        return JDBCType.valueOf(sqlType).getName();
    }
}

package JalvaNix;

import java.sql.JDBCType;

public class TypeUtil {

    public static int toSqlType(String name) {
        switch (name == null ? "" : name.trim().toLowerCase()) {
            case "string": // the type names of Couchbase's metadata that JDBC names otherwise
                return java.sql.Types.VARCHAR;
            case "datetime":
                return java.sql.Types.TIMESTAMP;
            case "long":
                return java.sql.Types.BIGINT;
            case "int":
                return java.sql.Types.INTEGER;
            case "bool":
                return java.sql.Types.BOOLEAN;
        }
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

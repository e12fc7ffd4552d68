package JalvaNix;

import java.sql.Types;

public class TypeChecks {
    public static boolean isLargeType(int sqlType) {
        switch (sqlType) {
            case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.LONGVARBINARY:
            case Types.CLOB: case Types.NCLOB: case Types.BLOB:
                return true;
        }
        return false;
    }
}

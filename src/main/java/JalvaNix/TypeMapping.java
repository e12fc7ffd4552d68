package JalvaNix;

public interface TypeMapping {
    /** The type, size and scale of a declared column: the size given (typeName, or size), else the type's own. */
    default ColumnDefaults getDefaults(int dataType, String typeName, String size, String scale, boolean primaryKey)
            throws Exception {
        int defaultSize;
        switch (dataType) {
            case java.sql.Types.VARCHAR: case java.sql.Types.CHAR: case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NVARCHAR: defaultSize = 2000; break;
            case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: defaultSize = 1; break;
            case java.sql.Types.TINYINT: defaultSize = 3; break;
            case java.sql.Types.SMALLINT: defaultSize = 5; break;
            case java.sql.Types.INTEGER: defaultSize = 10; break;
            case java.sql.Types.BIGINT: defaultSize = 19; break;
            case java.sql.Types.REAL: defaultSize = 7; break;
            case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE: defaultSize = 15; break;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: defaultSize = 38; break;
            case java.sql.Types.DATE: defaultSize = 10; break;
            case java.sql.Types.TIME: defaultSize = 8; break;
            case java.sql.Types.TIMESTAMP: defaultSize = 23; break;
            default:
                throw new PrefixedException("CreateTable", "The data type is not supported.");
        }
        return new ColumnDefaults(dataType, StringUtil.toInt(typeName != null ? typeName : size, defaultSize),
                StringUtil.toInt(scale, 0));
    }
}

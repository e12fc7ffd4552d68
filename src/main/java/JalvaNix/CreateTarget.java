package JalvaNix;

import java.util.ArrayList;
import java.util.List;

public class CreateTarget {
    private final String tableName;
    private final boolean ifNotExists;
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();

    public CreateTarget(String tableName, boolean ifNotExists) {
        this.tableName = tableName;
        this.ifNotExists = ifNotExists;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isIfNotExists() {
        return ifNotExists;
    }

    public List<ColumnDefinition> getColumns() {
        return columns;
    }
}

package JalvaNix;

import java.util.Objects;

public class SchemaRewriter {
    /**
     * Qualifies a table for a level: 0 keeps the name only, 1 the schema and name, 2 or more (or a negative level)
     * the whole name. Returns the same reference when nothing changes.
     */
    public static TableRef rewriteTable(TableRef table, int level) throws Exception {
        if (table == null || level < 0 || level >= 2) {
            return table;
        }
        String schema = level == 1 ? table.getSchema() : null;
        if (table.getCatalog() == null && Objects.equals(schema, table.getSchema())) {
            return table;
        }
        return TableRef.builder(null, schema, table.getName())
                .alias(table.getAlias()).option(table.getOption()).build();
    }
}

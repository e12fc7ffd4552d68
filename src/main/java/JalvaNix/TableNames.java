package JalvaNix;

public class TableNames {
    private TableNames() {
    }

    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isTempTable(String name) {
        return needsResolving(name);
    }

    // sys_tables, sys_columns and the other driver catalog tables
    public static boolean isSystemTable(String name) {
        return StringUtil.startsWithIgnoreCase(name, "sys_");
    }

    // A table whose rows the driver holds itself: a #TEMP table
    public static boolean isValid(String name) {
        return isTempTable(name);
    }

    // A #TEMP name stands for a table of the local result cache
    public static boolean needsResolving(String name) {
        return StringUtil.endsWith(name, "#TEMP", true);
    }

    public static TableRef parseTableRef(InputText name) throws PrefixedException {
        return SqlParserUtil.parseTableRef(new TokenStream(name.getText()), null);
    }
}

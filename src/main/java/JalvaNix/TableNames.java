package JalvaNix;

public class TableNames {
    private TableNames() {
    }

    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isTempTable(String name) {
        throw new UnsupportedOperationException();
    }

    public static boolean isSystemTable(String name) {
        throw new UnsupportedOperationException();
    }

    public static boolean isValid(String name) {
        throw new UnsupportedOperationException();
    }

    public static boolean needsResolving(String name) {
        throw new UnsupportedOperationException();
    }

    public static TableRef parseTableRef(InputText name) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}

package JalvaNix;

public class DatabaseConnection {
    public boolean isAutoCommit() throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }
}

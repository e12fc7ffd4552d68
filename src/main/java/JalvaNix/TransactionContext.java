package JalvaNix;

public interface TransactionContext {
    Object get(String name);

    void put(String name, Object value);
}

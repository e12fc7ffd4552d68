package JalvaNix;

public interface StateStore {
    Object get(String name);

    void put(String name, Object value);

    Object remove(String name);
}

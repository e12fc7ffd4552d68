package JalvaNix;

public interface PropertyBag {
    String[] getKeys();

    String get(String key);
}

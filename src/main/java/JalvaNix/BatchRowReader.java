package JalvaNix;

public interface BatchRowReader {

    boolean next() throws PrefixedException;

    boolean hasValue(int index);

    String getString(int index);

    int indexOf(String column);

    int getCount();
}

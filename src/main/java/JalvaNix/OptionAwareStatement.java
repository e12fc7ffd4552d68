package JalvaNix;

public interface OptionAwareStatement {
    void applyOption(Object value) throws PrefixedException;
}

package JalvaNix;

public interface ResponseWriter {
    void write(ODataRequest request) throws PrefixedException;

    void write(ODataRequest request, AttributeItem row) throws PrefixedException;
}

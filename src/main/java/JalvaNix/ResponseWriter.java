package JalvaNix;

public interface ResponseWriter {
    void write(ODataRequest request) throws PrefixedException;

    void write(ODataRequest request, AttributeItem row) throws PrefixedException;

    /**
     * Ends the response: writes what is still buffered and the closing part.
     */
    void close(ODataRequest request) throws PrefixedException;

    void writeError(ODataRequest request, PrefixedException error) throws PrefixedException;
}

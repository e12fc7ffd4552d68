package JalvaNix;

public interface ValueFilter {
    String filterItem(ODataRequest request, AttributeItem item, boolean privileged, String value, int caller)
            throws PrefixedException;

    String filterValues(ODataRequest request, String item, String value) throws PrefixedException;

    String filterValue(ODataRequest request, String value) throws PrefixedException;
}

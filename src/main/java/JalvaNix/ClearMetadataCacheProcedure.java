package JalvaNix;

/**
 * SYS_CLEARMETADATACACHE (coreClearMetadataCache): drops the connection's cached metadata of the CacheType (All,
 * Tables, TableColumns) and the table Name (all when none is given), so that it is read from the server again.
 */
public class ClearMetadataCacheProcedure implements SchemaSource {
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        ((ConnectionInfo) context.getObject("connection")).clearMetadataCache(context.getValue("CacheType"),
                context.getValue("Name"));
    }
}

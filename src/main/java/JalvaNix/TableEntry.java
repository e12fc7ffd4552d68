package JalvaNix;

public class TableEntry {
    public String tableName;
    public String bucket;
    public String collection;
    public String scope;
    public String flavor;
    public String flavorValue;
    public String childPath;
    public String pathSpec;
    public boolean nested;
    public String[] pathParts;
}

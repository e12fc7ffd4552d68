package JalvaNix;

public class UnnestEntry {
    public String alias;
    // the child path of the level above ("" for the document)
    public String parentPath;
    // the level's rows are plain array values
    public boolean scalarValues;
}

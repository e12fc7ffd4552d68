package JalvaNix;

public class PathEntry {
    public String childPath;
    public String pathSpec;
    public boolean isArray;

    public PathEntry(String childPath, String pathSpec, boolean isArray) {
        this.childPath = childPath;
        this.pathSpec = pathSpec;
        this.isArray = isArray;
    }
}

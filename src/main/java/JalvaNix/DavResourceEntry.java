package JalvaNix;

public class DavResourceEntry extends DavProperty {
    private String name = "";
    private String modTime = "";
    private String attributes = "";
    private long size;
    private String owner = "";
    private String path = "";
    private boolean readOnly;

    public DavResourceEntry() {
    }

    public DavResourceEntry(String name, String modTime, String attributes, long size, String owner, String path, boolean readOnly) {
        setName(name);
        this.modTime = modTime;
        this.attributes = attributes;
        this.size = size;
        this.owner = owner;
        this.path = path;
        this.readOnly = readOnly;
    }

    public boolean isDirectory() {
        return attributes.contains("collection");
    }
}

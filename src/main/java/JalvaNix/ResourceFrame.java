package JalvaNix;

public class ResourceFrame {
    public static final TagNames allowedNames = new TagNames();

    private String directory;
    private String path;
    private ResourceDefinition resource;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ResourceDefinition getResource() {
        return resource;
    }
}

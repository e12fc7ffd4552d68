package JalvaNix;

public class PathParts {
    public String homeDir;
    public String path;

    public PathParts(String homeDir, String path) {
        this.homeDir = homeDir;
        this.path = path;
    }
}

package JalvaNix;

public class TagNames {
    private String[] names;

    public TagNames(String... names) {
        this.names = names;
    }

    public String resolve(PathNode node) {
        String name = node.getName();
        for (String n : names) {
            if (n != null && n.equals(name)) {
                return n;
            }
        }
        return name;
    }

    public boolean contains(String name) {
        for (String n : names) {
            if (n != null && n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static String addPrefix(String resolvedName, String local) {
        int i = resolvedName == null ? -1 : resolvedName.indexOf(':');
        return i < 0 ? local : resolvedName.substring(0, i + 1) + local;
    }
}

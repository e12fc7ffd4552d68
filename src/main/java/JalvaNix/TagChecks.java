package JalvaNix;

public class TagChecks {
    /**
     * Checks that a tag sits inside another tag.
     */
    public static void check(PathNode parent) throws TagException {
        if (parent == null || parent.userData == null) {
            throw new TagException(parent == null ? "rsb:script" : parent.getName(),
                    "The tag must be inside another tag.", parent);
        }
    }
}

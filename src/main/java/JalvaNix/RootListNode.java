/*
 * A LinkedNodeList with constant answers: empty name and label, depth 6, no owner, and isRoot true
 * only for the exact lowercase "root", false for null.
 */
package JalvaNix;

class RootListNode extends LinkedNodeList {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public int getDepth() {
        return 6;
    }

    @Override
    public Segment getOwner() {
        return null;
    }

    @Override
    public boolean isRoot(String s) {
        return "root".equals(s);
    }
}

package JalvaNix;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A node in a tree that can be navigated with simple XPath-like path expressions.
 */
public class PathNode extends BaseNode {
    /**
     * Children form a doubly linked list from first to last through previous and next. childCount
     * tracks its length and must change with every link or unlink.
     */
    private PathNode parent;
    private PathNode previous;
    private PathNode next;
    private PathNode first;
    private PathNode last;
    private int childCount;
    private NodeName name;

    Vector attributes;
    public Vector tagAttributes;
    int index;
    int position;
    StringBuffer text = new StringBuffer(16);
    int depth;
    int offset;
    int ordinal;
    private boolean owned;
    public Object userData = null;
    Vector cachedChildren;
    NodeKind kind = null;

    Vector detached = new Vector();

    public PathNode() {
        attributes = new Vector();
        tagAttributes = new Vector();
        name = new NodeName();
        // A node built here or by the public constructor owns its name. The package constructor
        // keeps the given NodeName and marks it not owned.
        owned = true;
    }

    public PathNode(PathNode p, String localname, String prefix, String namespace, String type,
                    Vector cond, Vector attr, int offset, int pos, NodeKind kind, int ordinal) {
        parent = p;

        name = new NodeName(namespace, type, localname, prefix);
        owned = true;
        this.tagAttributes = cond;
        attributes = attr;
        position = offset;
        index = pos;
        this.kind = kind;
        this.ordinal = ordinal;
    }

    /**
     * Creates a PathNode that uses the supplied name object.
     */
    PathNode(PathNode p, NodeName nname, Vector cond, Vector attr, int offset, int pos,
             NodeKind kind, int ordinal) {
        parent = p;

        name = nname;

        owned = false;
        tagAttributes = cond;
        attributes = attr;
        position = offset;
        index = pos;
        this.kind = kind;
        this.ordinal = ordinal;
    }

    /**
     * Return whether this node contains the given child node. The check uses reference testing, not 'equals'.
     */
    public boolean containsChild(PathNode child) {
        PathNode sub = first;
        while (sub != null) {
            if (child == sub) {
                return true;
            }
            sub = sub.next;
        }
        return false;
    }


    public String getName() {
        return name.qualifiedName;
    }

    public String getLocalName() {
        return name.localName;
    }

    public String getNamespace() {
        return name.namespace;
    }

    public String getPrefix() {
        return name.prefix;
    }

    public String getPath() {
        // The root gives "/name" and its child gives "/name/child", using qualified names.
        String np = "";

        if (parent != null)
            np = parent.getPath();

        return np + "/" + getName();
    }

    public PathNode getParent() {
        return parent;
    }

    public void setParent(PathNode p) {
        parent = p;
    }

    public int getChildCount() {
        return childCount;
    }

    /**
     * Return a Vector of children. Do not modify this vector as it is cached inside the node.
     */
    public Vector getChildren() {
        // The cache is built once from the linked list. Every insert or removal clears it, so the
        // next call rebuilds it.
        if (cachedChildren == null) {
            cachedChildren = new Vector(childCount);

            PathNode sub = first;
            while (sub != null) {
                cachedChildren.add(sub);
                sub = sub.next;
            }
        }
        return cachedChildren;
    }

    /**
     * Resolve the namespace attached to 'prefix', starting at this
     * node in the tree and moving up until one exists.
     */
    public String resolveNamespace(String prefix) {
        // Each entry of attributes is cast to NamespaceDeclaration. A match on either the prefix
        // or the URI returns the URI. Reaching the root without a match yields "".
        for (int i = 0; i < attributes.size(); i++) {
            NamespaceDeclaration attr = (NamespaceDeclaration) attributes.get(i);

            // Does this declaration match the prefix or the namespace itself ?
            if (attr.getPrefix().equals(prefix) || attr.getUri().equals(prefix)) {
                return attr.getUri();
            }
        }

        // Move up one level in the tree...
        return (parent != null) ? parent.resolveNamespace(prefix) : "";
    }

    /**
     * Select the node addressed by the path steps left in the tokenizer. If optional is set,
     * the first step is matched against this node itself instead of its children.
     */
    public PathNode selectPath(StringTokenizer st, boolean optional) {
        // Each call consumes one step. A name step may carry one predicate, such as item[2],
        // item[@id='a'] or item[last()-1].
        PathNode current = null;
        String s = st.nextToken();

        if (s.equals(".")) // self...
        {
            current = this;
        } else if (s.equals("..")) {
            current = parent;
        } else {
            int i;
            int len;
            String predicate;

            predicate = "";

            if ((i = s.indexOf('[')) > -1) {
                predicate = s.substring(i + 1, s.indexOf(']', i)).trim();
                s = s.substring(0, i).trim();
            }

            // Resolve the namespace...
            if ((i = s.indexOf(':')) != -1) {
                // Look it up...
                String prefix = s.substring(0, i).trim();
                // A prefix with no declaration makes the step fail. Otherwise the name becomes
                // URI, "/" and local part, so a prefix bound to urn:x turns item into urn:x/item.
                String namespace = resolveNamespace(prefix);

                if (namespace.length() == 0) {
                    return null;
                } else if (!namespace.endsWith("/")) {
                    namespace += "/";
                }

                // Add the name...
                s = namespace + s.substring(i + 1).trim();
            }

            // When matching this node itself, its name has to fit
            if (s.length() > 0 && optional) {
                // Test it...
                if (matchesName(s) == false) {
                    return null;
                }
            }

            // Locate the appropriate node...
            if (predicate.length() > 0 && first != null) {
                // Is this numeric, an attribute, or something else ?
                if (isNumeric(predicate)) {
                    int index = parseIndex(predicate);

                    // The bound is the total child count, not the count of matching children. When
                    // fewer children match, the loop runs off the end and the step yields null.
                    if (index < 1 || index > childCount) {
                        return null;
                    } else if (!optional) {
                        // Counts down on each matching child and stops at the index-th one, so [2]
                        // is the second child with that name.
                        current = first;
                        while (current != null) {
                            if (current.matchesName(s)) {
                                --index;
                            }

                            if (index == 0) {
                                break;
                            }

                            current = current.next;
                        }
                    } else if (index != 1) // Only self...
                    {
                        return null;
                    }
                } else if (predicate.startsWith("@")) {
                    // For example, @id='a' gives name id and value a. Leading quotes are stripped
                    // only when they equal the final character.
                    int j;
                    String name = "";
                    String value = "";

                    // Only string values are supported for attributes...
                    if ((j = predicate.indexOf('=', 1)) > 1) {
                        // Get the name...
                        name = predicate.substring(1, j).trim();

                        // Get the value in quotes...
                        ++j;
                        len = predicate.length() - 1;
                        char endChar = predicate.charAt(len);

                        // Strip off quotes around the value...
                        if (endChar == '"' || endChar == '\'') {
                            while (j < len && predicate.charAt(j) == endChar) {
                                ++j;
                            }
                        }

                        endChar = predicate.charAt(len);

                        if (endChar == '"' || endChar == '\'') {
                            while (len >= j && predicate.charAt(len) == endChar) {
                                --len;
                            }
                        }

                        value = predicate.substring(j, len + 1).trim();
                    } else {
                        // Without '=', value stays "", so only an attribute with an empty value
                        // matches.
                        name = predicate.substring(1).trim();
                    }

                    if (!optional) {
                        // Move through all children looking for one with the correct attribute...
                        current = first;
                        while (current != null) {
                            if (current.matchesName(s) &&
                                    current.hasAttribute(name, value)) {
                                break;
                            }

                            current = current.next;
                        }
                    } else if (hasAttribute(name, value) == false) {
                        return null;
                    }
                } else if (predicate.startsWith("last()")) {
                    // Walks back from last, and last()-1 skips one matching child. A bare
                    // "last()-" acts as last(), since an empty count parses as 0.
                    int position = 0;

                    if ((i = predicate.indexOf('-')) > -1) {
                        String count = predicate.substring(i + 1).trim();
                        if (isNumeric(count)) {
                            position = parseIndex(count);
                        } else {
                            return null;
                        }
                    }

                    current = last;

                    while (current != null) {
                        if (current.matchesName(s)) {
                            if (position == 0) {
                                break;
                            } else {
                                --position;
                            }
                        }

                        current = current.previous;
                    }
                } else {
                    // Any other predicate makes the step fail.
                    return null;
                }
            } else if (!optional) { // Look for the first child with this name
                current = first;
                while (current != null) {
                    // Does this node have this name ?
                    if (current.matchesName(s)) {
                        break;
                    }

                    current = current.next; // No, step into next sibling
                }
            }
        }

        // In optional mode the step always resolves to this node once its checks pass, even for
        // "." and "..".
        if (optional) {
            current = this; // Start at ourself
        }

        // More sub elements to process ?
        if (st.hasMoreTokens() && current != null) {
            // Later steps are matched among the children, never in optional mode.
            return current.selectPath(st, false);
        } else {
            return current;
        }
    }


    /**
     * Return whether this node has the supplied name.
     */
    public boolean matchesName(String name) {
        // An empty name or "*" matches any node.
        if (name.length() == 0 || name.equals("*")) {
            return true;
        } else {
            return this.name.matches(name);
        }
    }

    /**
     * Whether the string consists of digits only.
     */
    private static boolean isNumeric(String s) {
        // An empty string counts as numeric, and parseIndex turns it into 0.
        int len = s.length();

        for (int i = 0; i < len; ++i) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Little method to parse off a simple integer from a string...
     */
    private static int parseIndex(String s) {
        int index = 0;

        int len = s.length();
        for (int i = 0; i < len; ++i) {
            index = index * 10 + (s.charAt(i) - '0');
        }

        return index;
    }


    public boolean hasAttribute(String name, String value) {
        String prefix = "";

        // The form "p:name" also requires prefix p. Without a prefix, any prefix matches. The
        // value must be equal exactly.
        int i = name.indexOf(':');
        if (i >= 0) {
            prefix = name.substring(0, i);
            name = name.substring(i + 1);
        }

        int len = tagAttributes.size();
        for (i = 0; i < len; ++i) {
            TagAttribute attr = (TagAttribute) tagAttributes.elementAt(i);

            if (prefix.length() <= 0 || attr.getPrefix().equals(prefix)) {
                if (attr.getName().equals(name)) {
                    if (attr.getValue().equals(value)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Append the supplied node as a child of this node.
     */
    public void appendChild(PathNode node) {
        node.parent = this;

        insertAfter(last, node);
    }

    /**
     * Insert newNode after the given node. Nodes that were detached are not inserted again.
     */
    private void insertAfter(PathNode node, PathNode newNode) {
        // Is the node in the 'detached' vector ?
        if (detached.indexOf(newNode) != -1) {
            return;
        }

        ++childCount;

        // When the list is empty this sets both first and last. When node is null but the list is
        // not empty, appendLast puts newNode in front of first.
        if (first == null || last == null || node == null) {
            appendLast(newNode);
        } else {
            // newNode goes between node and its old successor. If there was no successor, it
            // becomes last.
            PathNode sub = node.next;

            node.next = newNode;
            newNode.previous = node;
            newNode.next = sub;

            if (sub == null) {
                last = newNode;
            }

            cachedChildren = null;
        }
    }

    private void appendLast(PathNode node) {
        if (first == null) {
            last = node;
            first = node;
            node.next = null;
            node.previous = null;
        } else {
            node.next = first;
            first.previous = node;
            first = node;
        }

        cachedChildren = null;
    }

    /**
     * Remove the specified child element from the tree.
     */
    public void removeChild(PathNode child) {
        // Children of another parent are ignored. A child of this node that is not linked is
        // recorded in detached, so insertAfter later refuses it.
        if (child.parent != this) {
            return; // Cannot remove a node not part of this tree
        }

        // A node that is not linked into the child list is remembered as detached
        if (containsChild(child) == false) {
            detached.add(child);
        } else {
            --childCount;

            // Get our neighbours...
            PathNode prev = child.previous;
            PathNode next = child.next;

            if (prev == null) // Child was first
            {
                first = next;
            } else {
                prev.next = next;
            }

            if (next == null) // Child was last
            {
                last = prev;
            } else {
                next.previous = prev;
            }

            cachedChildren = null;
        }
    }

    /**
     * Returns the n-th child of this node, where n
     * is the supplied value (zero-based)
     */
    public PathNode getChild(int n) {
        PathNode child = first;

        // Returns null past the end. An n of zero or less gives first.
        while (n-- > 0 && child != null) {
            child = child.next;
        }

        return child;
    }

    /**
     * Returns the text value of this node.
     */
    public String getText() {
        return text.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy only
        return super.clone();
    }

    TempTable tempTable;

    public TempTable getTempTable() {
        return tempTable;
    }

    // The tree of JSON field paths of an inserted row: an array element's index is in index
    ArrayList<PathNode> children = new ArrayList<PathNode>();
    private String key;
    private boolean element;

    // Adds the steps of a field path and returns the node of its last step;
    // array steps are marked '[' in the path spec, or are numbers when there is no spec
    public PathNode addPath(String path, String pathSpec, String separator) {
        // For example, "a.0.b" with separator "." and an empty spec gives steps a, 0 and b, where
        // 0 becomes an array element with index 0. With a spec, character i-1 marks step i, so the
        // first step is never an array.
        String[] steps = StringUtil.split(path, separator);
        PathNode node = this;
        for (int i = 0; i < steps.length; i++) {
            boolean array = i > 0 && (pathSpec.equals("") ? StringUtil.isNumeric(steps[i])
                    : i - 1 < pathSpec.length() && pathSpec.charAt(i - 1) == '[');
            PathNode child = null;
            // An existing child with the same key is reused, so repeated paths share their nodes.
            for (PathNode c : node.children) {
                if (c.key.equals(steps[i])) {
                    child = c;
                }
            }
            if (child == null) {
                child = new PathNode();
                child.parent = node;
                child.key = steps[i];
                child.element = array;
                // A step marked as an array must be a decimal number, or parseInt throws
                // NumberFormatException.
                child.index = array ? Integer.parseInt(steps[i]) : 0;
                node.children.add(child);
            }
            node = child;
        }
        return node;
    }

    // Collects the nodes that hold array elements
    public void collectArrayNodes(ArrayList<PathNode> out) {
        // Adds the parent of each array element once, in depth-first order.
        for (PathNode child : children) {
            if (child.element && !out.contains(this)) {
                out.add(this);
            }
            child.collectArrayNodes(out);
        }
    }

    public PathNode childWithIndex(int index) {
        for (PathNode child : children) {
            if (child.element && child.index == index) {
                return child;
            }
        }
        return null;
    }

    // Writes the path of this node, with the current array indexes
    public void buildPath(String separator, StringBuilder b) {
        // The root adds nothing, and the separator goes only between steps. A node at a.0.b writes
        // "a.0.b" with its current index in place of 0.
        if (parent == null) {
            return;
        }
        parent.buildPath(separator, b);
        if (b.length() > 0) {
            b.append(separator);
        }
        b.append(element ? String.valueOf(index) : key);
    }
}

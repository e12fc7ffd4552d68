/*
 * Collects values from a stream of JSON parse events, keyed by their position in the document.
 * onString and onClose drive a small state machine that uses a stack of saved states and a path
 * stack of property names and array indexes. onValue uses the current path to decide whether a
 * value is included, then adds it to a column-type tracker and records the path's structure
 * string. Depth counters and maxDepth limit which array items are sampled, and complete is set
 * when the top-level array closes.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.Hashtable;

class JsonCollector implements JsonHandler {
    private int state;
    private StateStack stateStack;
    private ArrayList<Object> pathStack;
    private boolean complete = false;
    private boolean includeAll;
    private boolean leafOnly;
    private int maxDepth;
    private String rootName;
    private ColumnTypeTracker values;
    private Hashtable<String, String> pathValues;
    private int arrayDepth;
    private int objectDepth;

    public JsonCollector(String rootPosition, String rootName, boolean includeAll, int maxDepth, boolean leafOnly) {
        // State can be 0=start, 1=arrayStart, 2=objectStart, 3=propertyStart, 4=property within array
        state = 0;
        stateStack = new StateStack();
        pathStack = new ArrayList<Object>();
        pathStack.add(rootPosition);
        values = new ColumnTypeTracker();
        pathValues = new Hashtable<String, String>();
        this.includeAll = includeAll;
        this.maxDepth = maxDepth;
        this.rootName = rootName;
        this.leafOnly = leafOnly;
    }

    public boolean isComplete() {
        return complete;
    }

    public Hashtable<String, String> getPathValues() {
        return pathValues;
    }

    public Hashtable<String, String> getValues() {
        Hashtable<String, String> returnValues = new Hashtable<String, String>();
        for (String key : values.getNames())
            returnValues.put(key, values.get(key));
        return returnValues;
    }

    @Override
    public void onString(String structure) {
        // Only the first bracket seen in the start state marks the top-level array; it pushes no
        // path entry, so all top-level items share the root position.
        if (state == 0 && structure.equals("[")) {
            state = 1;
        } else if (structure.equals("[")) {
            arrayDepth++;
            stateStack.push(state);
            state = 4;
            // A nested array pushes index 0 onto the path, and onClose advances it as each item
            // closes.
            pathStack.add(0);
        } else if (structure.equals("{")) {
            objectDepth++;
            stateStack.push(state);
            state = 2;
        } else if (state == 2) {
            state = 3;
            pathStack.add(structure);
        }
    }

    @Override
    public void onClose(String structure) {
        switch (state) {
            case 1:
                if (structure.equals("]")) {
                    complete = true;
                }
                break;

            case 2:
            case 3:
                if (structure.equals("}")) {
                    objectDepth--;
                    state = stateStack.pop();
                } else {
                    // Remove the finished property from the path.
                    CouchbaseRestClient.removeLast(pathStack);
                    state = 2;
                }
                break;
            case 4:
                if (structure.equals("]")) {
                    arrayDepth--;
                    state = stateStack.pop();
                    //Remove the array index from the stack
                    CouchbaseRestClient.removeLast(pathStack);
                }
                break;
        }
        // When a new item within array is encountered, increase the index in the path.
        if (state == 4) {
            int index = (Integer) pathStack.get(pathStack.size() - 1);
            pathStack.set(pathStack.size() - 1, index + 1);
        }
    }

    // Whether the current position in the depth search tree is within the specified depth.
    private boolean withinDepth() {
        // -1 means no limit, and values outside any nested array are always within depth.
        if (maxDepth == -1)
            return true;

        if (arrayDepth == 0)
            return true;

        // Only the innermost array index counts: with maxDepth 3, items 0 to 2 are kept and item 3
        // onward is skipped.
        for (int i = pathStack.size() - 1; i >= 0; i--) {
            Object pathPart = pathStack.get(i);
            if (pathPart instanceof Integer)
                return (Integer) pathStack.get(i) < maxDepth;
        }
        return true;
    }

    /**
     * Builds a structure signature from the path, skipping the root entry, with "[" for each array
     * index and "{" for each property name, so [root, "a", 0, "b"] gives "{[{".
     */
    private String currentPath() {
        StringBuilder sb = new StringBuilder();
        boolean firstItem = true;
        for (Object obj : pathStack) {
            if (firstItem) {
                firstItem = false;
                continue;
            }
            if (obj instanceof Integer)
                sb.append("[");
            else
                sb.append("{");
        }
        return sb.toString();
    }

    // All primitive types and array items go to this method
    @Override
    public void onValue(String obj) {
        boolean include = true;
        // maxDepth 0 excludes every value inside a nested array, and without includeAll any value
        // inside an object is excluded.
        if (maxDepth == 0)
            include = include && arrayDepth == 0;
        if (!includeAll)
            include = include && objectDepth == 0;
        include = include && withinDepth();
        String position = CouchbaseRestClient.join(pathStack, rootName);

        // In state 3 a value completes its property and returns to the object state, while state 4
        // keeps its state so more items can follow; other states record the value even when
        // include is false.
        switch (state) {
            case 3:
                if (include) {
                    boolean[] quoted = new boolean[1];
                    String value = CouchbaseRestClient.unquote(obj, quoted);

                    // Values ending with ... are skipped.
                    if (!value.endsWith("...")) {
                        values.add(position, value);
                        pathValues.put(position, currentPath());
                        // Type normalisation is requested only for quoted values, and only when
                        // leafOnly is false.
                        if (!leafOnly && quoted[0])
                            CouchbaseRestClient.normalizeType(position, values);
                    }
                }
                state = 2;
                break;
            case 4:
                if (include) {
                    boolean[] quoted = new boolean[1];
                    String value = CouchbaseRestClient.unquote(obj, quoted);
                    if (!value.endsWith("...")) {
                        values.add(position, value);
                        pathValues.put(position, currentPath());
                        if (!leafOnly && quoted[0])
                            CouchbaseRestClient.normalizeType(position, values);
                    }
                }
                break;
            default:
                boolean[] quoted = new boolean[1];
                String value = CouchbaseRestClient.unquote(obj, quoted);
                if (!value.endsWith("...")) {
                    values.add(position, value);
                    pathValues.put(position, currentPath());
                    if (!leafOnly && quoted[0])
                        CouchbaseRestClient.normalizeType(position, values);
                }
                break;
        }
    }

    @Override
    public void onNumber(int state, String numberText) {
        // nothing to do
    }

    @Override
    public void onSimple(String next) {
        // nothing to do
    }

    @Override
    public void onKey(String keyText) {
        // nothing to do
    }

    @Override
    public void onStart() {
        // nothing to do
    }

    @Override
    public void onEnd() {
        // nothing to do
    }
}

/*
 * Consumes a schema description as a stream of JSON events and collects column paths, their types
 * and container shapes. A state machine with a stack of saved states tracks where it is. path
 * mirrors the current nesting, holding names and the index 0 for array items. Joined paths go into
 * paths, and their "[" / "{" shapes go into containerPrefixes. A maxItems value copies the paths
 * recorded under index 0 to further indexes. Samples are either handed to a JsonCollector, whose
 * types and shapes are merged when it completes, or skipped by bracket counting. Once isDone is
 * true, finalizeTypes fills defaults and prunes paths.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class SchemaParser implements JsonHandler {
    /**
     * 1 reads property names, 2 is inside a property definition, 3 inside items, 4 inside subtype,
     * 5 waits for a maxItems value, and 6 is inside samples. The enclosing state is pushed before
     * each switch and popped on the matching close.
     */
    private int state;
    private StateStack stateStack;
    /**
     * Names are Strings and an array item is the Integer 0; indexes above 0 exist only as text in
     * paths.
     */
    private ArrayList<Object> path;
    /**
     * Path to type, filled from completed samples and given "string" defaults by finalizeTypes.
     */
    private Hashtable<String, String> types;
    /**
     * Path to shape from samples; containerPrefixes fills the gaps in finalizeTypes.
     */
    private Hashtable<String, String> containers;
    private Hashtable<String, String> containerPrefixes;
    /**
     * Order matters: the maxItems handler scans backward from the end and stops at the first path
     * outside the current array.
     */
    private ArrayList<String> paths;
    /**
     * Keyed by the separator-joined name path with item indexes removed.
     */
    private Hashtable<String, PathEntry> entries;
    /**
     * itemsDepth counts open items blocks and objectDepth counts open property definitions;
     * isRootArray reads both.
     */
    private int itemsDepth;
    private int objectDepth;
    /**
     * Non-null only while top-level samples (path size 1) are being read; sampleDepth counts open
     * brackets for skipped nested samples.
     */
    private JsonCollector sampleHandler;
    private int sampleDepth;
    private String separator;
    private String rootName;
    private boolean flattened;
    private boolean done;
    /**
     * 0 turns off index expansion, a positive value caps it, and a negative value keeps the
     * schema's own count.
     */
    private int maxItems;
    private boolean replaceNames;
    private boolean strictSamples;

    public SchemaParser(final String rootName, final String separator, final boolean flattened, final int maxItems, final boolean replaceNames, final boolean strictSamples) {
        this.state = 1;
        this.stateStack = new StateStack();
        this.itemsDepth = 0;
        this.objectDepth = 0;
        this.sampleHandler = null;
        this.flattened = flattened;
        this.maxItems = maxItems;
        this.rootName = rootName;
        this.separator = separator;
        this.replaceNames = replaceNames;
        this.strictSamples = strictSamples;
        this.path = new ArrayList<Object>();
        this.paths = new ArrayList<String>();
        this.types = new Hashtable<String, String>();
        this.containers = new Hashtable<String, String>();
        this.containerPrefixes = new Hashtable<String, String>();
        this.entries = new Hashtable<String, PathEntry>();
    }

    public boolean isDone() {
        return this.done;
    }

    public Hashtable<String, String> getContainers() {
        return this.containers;
    }

    public Hashtable<String, PathEntry> getEntries() {
        return this.entries;
    }

    public Hashtable<String, String> getTypes() {
        return this.types;
    }

    /**
     * Call after parsing. Every recorded path without a type gets "string", and shapes from
     * containerPrefixes are added only where samples gave none.
     */
    public void finalizeTypes() {
        for (final String path : this.paths) {
            if (!this.types.containsKey(path)) {
                this.types.put(path, "string");
            }
        }
        Enumeration<String> keys = this.containerPrefixes.keys();
        while (keys.hasMoreElements()) {
            final String prefixPath = keys.nextElement();
            if (!this.containers.containsKey(prefixPath)) {
                this.containers.put(prefixPath, this.containerPrefixes.get(prefixPath));
            }
        }
        // With rootName, the delimiter in joined paths, swapped for separator, any path equal to
        // an entry key loses its type and shape. This runs after the defaults above, so defaulted
        // types are removed too.
        if (this.replaceNames && this.entries.size() > 0) {
            for (final String path : this.paths) {
                final String newPath = path.replace(this.rootName, this.separator);
                if (this.entries.containsKey(newPath)) {
                    this.types.remove(path);
                    this.containers.remove(path);
                }
            }
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onKey(final String text) {
    }

    @Override
    public void onSimple(final String text) {
    }

    @Override
    public void onNumber(final int limit, final String text) {
    }

    @Override
    public void onString(final String text) {
        // Empty strings are ignored in every state.
        if (text.equals("")) {
            return;
        }
        switch (this.state) {
            case 1: {
                // The opening "{" of a properties object is skipped; any other text is a property
                // name, which is pushed onto path as a new definition begins.
                if (text.equals("{")) {
                    return;
                }
                this.stateStack.push(this.state);
                this.state = 2;
                this.path.add(text);
                ++this.objectDepth;
                // A name directly under an item index, such as [a, 0, b], is recorded as an entry.
                if (this.endsWithIndex()) {
                    this.recordEntry();
                    break;
                }
                break;
            }
            case 2: {
                // Before index 0 is appended, the array's own path is recorded. Example: path [a]
                // gives "a" with shape "", and [a, 0] then makes the array entry "a".
                if (text.equals("items")) {
                    this.stateStack.push(this.state);
                    this.state = 3;
                    if (this.isRootArray()) {
                        final String path = CouchbaseRestClient.join(this.path, this.rootName);
                        this.paths.add(path);
                        this.containerPrefixes.put(path, this.buildContainerPrefix());
                    }
                    ++this.itemsDepth;
                    this.path.add(0);
                    if (this.endsWithIndex()) {
                        this.recordEntry();
                        break;
                    }
                    break;
                }
                else if (text.equals("properties")) {
                    this.stateStack.push(this.state);
                    this.state = 1;
                    break;
                }
                else if (text.equals("maxItems")) {
                    this.stateStack.push(this.state);
                    this.state = 5;
                    break;
                }
                else if (text.equals("samples")) {
                    this.stateStack.push(this.state);
                    this.state = 6;
                    if (this.path.size() == 1) {
                        this.sampleHandler = new JsonCollector(CouchbaseRestClient.join(this.path, this.rootName), this.rootName, this.flattened, this.maxItems, this.strictSamples);
                        break;
                    }
                    this.sampleDepth = 0;
                    break;
                }
                break;
            }
            case 3: {
                // Any other text inside items is ignored.
                if (text.equals("subtype")) {
                    this.stateStack.push(this.state);
                    this.state = 4;
                    break;
                }
                if (!text.equals("properties")) {
                    break;
                }
                this.stateStack.push(this.state);
                this.state = 1;
                break;
            }
            case 4: {
                // Only "{" opens the subtype's definition; it enters state 2 without touching path
                // or objectDepth.
                if (!text.equals("{")) {
                    break;
                }
                this.stateStack.push(this.state);
                this.state = 2;
                break;
            }
            case 6: {
                // While a collector exists, every sample token is forwarded to it; otherwise only
                // opening brackets are counted.
                if (this.sampleHandler != null) {
                    this.sampleHandler.onString(text);
                    break;
                }
                if (text.equals("{") || text.equals("[")) {
                    ++this.sampleDepth;
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void onValue(final String text) {
        switch (this.state) {
            case 5: {
                // The state is restored before the early return, so a zero maxItems still leaves
                // the machine consistent.
                this.state = this.stateStack.pop();
                if (this.maxItems == 0) {
                    return;
                }
                try {
                    // Non-numeric text gives 0, so no copies are made. With maxItems 2 and a
                    // schema value 5, newMax is 2.
                    final int oldMax = StringUtil.toInt(text, 0);
                    int newMax = oldMax;
                    if (this.maxItems > 0) {
                        newMax = Math.min(newMax, this.maxItems);
                    }
                    // Example, with "/" as rootName: path [a] gives the prefix "a/". A recorded
                    // "a/0/b" yields the suffix "b", and an exact "a/0" yields "".
                    final String pathPrefix = CouchbaseRestClient.join(this.path, this.rootName) + this.rootName;
                    final ArrayList<String> recordedSuffixes = new ArrayList<String>();
                    for (int i = this.paths.size() - 1; i >= 0; --i) {
                        final String existingPath = this.paths.get(i);
                        if (!existingPath.startsWith(pathPrefix)) {
                            break;
                        }
                        if (existingPath.equals(pathPrefix + "0")) {
                            recordedSuffixes.add(existingPath.substring(pathPrefix.length() + 1));
                        }
                        else {
                            recordedSuffixes.add(existingPath.substring(pathPrefix.length() + this.rootName.length() + 1));
                        }
                    }
                    // Copy the paths recorded for index 0 to every further index up to the limit
                    for (int newIndex = 1; newIndex < newMax; ++newIndex) {
                        for (int j = recordedSuffixes.size() - 1; j >= 0; --j) {
                            String newPath;
                            String prefix;
                            if (recordedSuffixes.get(j).equals("")) {
                                newPath = pathPrefix + newIndex;
                                prefix = this.containerPrefixes.get(pathPrefix + "0");
                            }
                            else {
                                newPath = pathPrefix + newIndex + this.rootName + recordedSuffixes.get(j);
                                prefix = this.containerPrefixes.get(pathPrefix + "0" + this.rootName + recordedSuffixes.get(j));
                            }
                            this.paths.add(newPath);
                            this.containerPrefixes.put(newPath, prefix);
                        }
                    }
                    break;
                }
                catch (RuntimeException ex) {
                    break;
                }
            }
            case 6: {
                if (this.sampleHandler != null) {
                    this.sampleHandler.onValue(text);
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void onClose(final String text) {
        switch (this.state) {
            case 1: {
                // Only "}" closes a properties object; with an empty stack it is the outermost
                // one, and parsing is done.
                if (!text.equals("}")) {
                    break;
                }
                if (this.stateStack.isEmpty()) {
                    this.done = true;
                    break;
                }
                this.state = this.stateStack.pop();
                break;
            }
            case 2: {
                if (!text.equals("}")) {
                    break;
                }
                // A definition not already covered by the last recorded path, such as a leaf
                // property, is recorded here.
                if (this.isRootArray()) {
                    final String path = CouchbaseRestClient.join(this.path, this.rootName);
                    final boolean recorded = this.paths.size() > 0 && this.paths.get(this.paths.size() - 1).startsWith(path);
                    if (!recorded) {
                        this.paths.add(path);
                        this.containerPrefixes.put(path, this.buildContainerPrefix());
                    }
                }
                this.state = this.stateStack.pop();
                // A definition opened by a subtype "{" added nothing to path or objectDepth, so
                // neither is undone here.
                if (this.state == 3 || this.state == 4) {
                    break;
                }
                --this.objectDepth;
                CouchbaseRestClient.removeLast(this.path);
                break;
            }
            case 3: {
                // Closing items drops the trailing index 0.
                if (!text.equals("items")) {
                    break;
                }
                this.state = this.stateStack.pop();
                --this.itemsDepth;
                CouchbaseRestClient.removeLast(this.path);
                break;
            }
            case 4: {
                if (!text.equals("subtype")) {
                    break;
                }
                this.state = this.stateStack.pop();
                break;
            }
            case 6: {
                if (this.sampleHandler != null) {
                    this.sampleHandler.onClose(text);
                    // On completion, sample types and shapes overwrite any earlier values for the
                    // same keys before the saved state is restored.
                    if (this.sampleHandler.isComplete()) {
                        final Hashtable<String, String> samplePathValues = this.sampleHandler.getPathValues();
                        final Hashtable<String, String> sampleValues = this.sampleHandler.getValues();
                        final Enumeration<String> sampleKeys = sampleValues.keys();
                        while (sampleKeys.hasMoreElements()) {
                            final String key = sampleKeys.nextElement();
                            this.types.put(key, sampleValues.get(key));
                        }
                        final Enumeration<String> samplePathKeys = samplePathValues.keys();
                        while (samplePathKeys.hasMoreElements()) {
                            final String key = samplePathKeys.nextElement();
                            this.containers.put(key, samplePathValues.get(key));
                        }
                        this.sampleHandler = null;
                        this.state = this.stateStack.pop();
                        break;
                    }
                    break;
                }
                else {
                    // Skipped samples end when their bracket depth falls back to 0.
                    if (!text.equals("}") && !text.equals("]")) {
                        break;
                    }
                    --this.sampleDepth;
                    if (this.sampleDepth == 0) {
                        this.state = this.stateStack.pop();
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onEnd() {
    }

    /**
     * Decides whether the current definition records its own path. Unflattened, only top-level
     * definitions qualify; flattened with maxItems 0, only those outside items; otherwise every
     * definition.
     */
    public boolean isRootArray() {
        if (!this.flattened) {
            return this.objectDepth == 1;
        }
        if (this.maxItems == 0) {
            return this.itemsDepth == 0;
        }
        return true;
    }

    /**
     * True when path ends at an index or at a name right after one. Example: [a, 0] and [a, 0, b]
     * are true; [a, b] and any single-element path are false.
     */
    public boolean endsWithIndex() {
        if (this.path.size() < 2) {
            return false;
        }
        final Object last = this.path.get(this.path.size() - 1);
        if (last instanceof Integer) {
            return true;
        }
        final Object secondToLast = this.path.get(this.path.size() - 2);
        return last instanceof String && secondToLast instanceof Integer;
    }

    /**
     * An existing non-array entry is never replaced. An existing array entry is replaced only when
     * path ends in a name, and the new entry is then a non-array one.
     */
    public void recordEntry() {
        final StringBuilder pathStr = new StringBuilder();
        final StringBuilder shapeStr = new StringBuilder();
        this.buildPath(pathStr, shapeStr);
        final boolean endsWithName = this.path.get(this.path.size() - 1) instanceof String;
        if (this.entries.containsKey(pathStr.toString())) {
            final PathEntry pe = this.entries.get(pathStr.toString());
            if (!pe.isArray) {
                return;
            }
            if (pe.isArray && !endsWithName) {
                return;
            }
        }
        final PathEntry pe = new PathEntry(pathStr.toString(), shapeStr.toString(), !endsWithName);
        this.entries.put(pathStr.toString(), pe);
    }

    /**
     * Drops a trailing name and then a trailing index, joins the names that remain with separator,
     * and adds "[" per index and "{" per later name to the shape. Example: [a, 0, b, 0, c] with
     * separator "." gives "a.b" and "[{". path must not be empty.
     */
    public void buildPath(final StringBuilder builder, final StringBuilder shape) {
        int count = this.path.size() - 1;
        if (this.path.get(count) instanceof String) {
            --count;
        }
        if (this.path.get(count) instanceof Integer) {
            --count;
        }
        for (int i = 0; i <= count; ++i) {
            if (this.path.get(i) instanceof Integer) {
                shape.append("[");
            }
            else {
                if (i > 0) {
                    builder.append(this.separator);
                    shape.append("{");
                }
                builder.append(this.path.get(i));
            }
        }
    }

    /**
     * Skips the first element, then adds "[" for each index and "{" for each name. Example: [a, 0,
     * b] gives "[{".
     */
    public String buildContainerPrefix() {
        final StringBuilder pathBuilder = new StringBuilder();
        boolean first = true;
        for (final Object path : this.path) {
            if (first) {
                first = false;
            }
            else if (path instanceof Integer) {
                pathBuilder.append("[");
            }
            else {
                pathBuilder.append("{");
            }
        }
        return pathBuilder.toString();
    }
}

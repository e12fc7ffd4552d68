/*
 * Runs a Couchbase INFER statement over a bucket, an optional scope and an optional collection,
 * and turns the streamed JSON reply into schema rows. execute builds the query and sends it. The
 * response bytes pass through a UTF-8 decoder into an event-driven JSON parser, whose callbacks
 * drive the parseState machine: a Flavor value becomes a filter-clause list, and each properties
 * object goes to a SchemaParser that yields column types, details and child paths. The emit
 * methods read flavors and the three result lists with the same index i, so the i-th Flavor is
 * paired with the i-th properties object. Callbacks never throw; they keep only the first problem
 * in the inherited error field.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class InferResultParser extends CouchbaseRestClient
        implements SchemaSource, HttpEventListener, CharDataHandler, JsonHandler {
    /**
     * Maps schema output column names to their positions in each row vector built by
     * emitColumnRows. It is filled in execute.
     */
    private HashMap columnIndexes;
    /**
     * Same kind of map for the child-table rows built by emitChildTableRows.
     */
    private HashMap childIndexes;

    private String childSeparator;
    private String periodsSeparator;
    private boolean flattenObjects;
    private int flattenArrays;
    private boolean ignoreChildAggregates;
    private boolean numericStrings;

    /**
     * Exists only while a properties object is being read (state 3). It is set back to null once
     * it reports done.
     */
    private SchemaParser propertiesParser;

    private JsonEventParser jsonParser;
    private ByteDecoder utf8Decoder;

    // 1 = root, 2 = Flavor value, 3 = properties, 4 = errors, 5 = error message, 6 = error read
    private int parseState;
    /**
     * When true, every inferred entry is emitted, and flavor matching and de-duplication are
     * skipped.
     */
    private boolean allFlavors;

    private boolean schemaMode;
    private boolean childTablesMode;

    /**
     * These lists are appended to as the response is parsed. Entry i of columnDetails, columnTypes
     * and childTables comes from the same completed properties object.
     */
    private ArrayList<ArrayList<FilterClause>> flavors;
    private ArrayList<Hashtable<String, String>> columnTypes;
    private ArrayList<Hashtable<String, String>> columnDetails;
    private ArrayList<Hashtable<String, PathEntry>> childTables;

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(RequestContext requestContext) throws PrefixedException {
        configure(requestContext);
        // bucket and mode are mandatory. The other options fall back to defaults:
        // IgnoreChildAggregates false, allflavors false, NumericStrings true.
        requireParameter("Infer", "bucket");
        requireParameter("Infer", "mode");

        ignoreChildAggregates =
                StringUtil.toBoolean(requestContext.getValue("IgnoreChildAggregates"),
                        false);

        allFlavors =
                StringUtil.toBoolean(requestContext.getValue("allflavors"), false);

        numericStrings =
                StringUtil.toBoolean(requestContext.getValue("NumericStrings"), true);

        // mode is lowercased and split on commas. For example, "Schema,child_tables" turns on both
        // outputs, and entries that are not recognised are ignored.
        String modeStr = requestContext.getValue("mode").toLowerCase();
        String[] modes = StringUtil.split(modeStr, ',');

        schemaMode = false;
        childTablesMode = false;

        for (String mode : modes) {
            if (mode.equals("schema"))
                schemaMode = true;

            if (mode.equals("child_tables"))
                childTablesMode = true;
        }

        // Decoded characters come back through writeChars, which hands them to jsonParser.
        utf8Decoder = new ByteDecoder("UTF-8", this);

        jsonParser = new JsonEventParser();
        jsonParser.setHandler(this);
        // No DOM is built, so the document is seen only through the event callbacks below.
        jsonParser.setBuildDom(false);
        jsonParser.setValidate(false);
        jsonParser.config("FireEventsOnBrackets=True");
        jsonParser.config("CacheContent=false");

        // The state and all result lists are recreated on each call, so a second execute starts
        // from empty results.
        parseState = 1;
        flavors = new ArrayList<ArrayList<FilterClause>>();
        columnTypes = new ArrayList<Hashtable<String, String>>();
        columnDetails = new ArrayList<Hashtable<String, String>>();
        childTables = new ArrayList<Hashtable<String, PathEntry>>();

        flattenObjects = StringUtil.toBoolean(requestContext.getValue("FlattenObjects"), true);
        // FlattenObjects defaults to true and FlattenArrays to 0. Both go to each SchemaParser
        // along with the separators.
        flattenArrays = StringUtil.toInt(requestContext.getValue("FlattenArrays"), 0);

        childSeparator = requestContext.getValue("ChildSeparator");
        periodsSeparator = requestContext.getValue("PeriodsSeparator");

        // These positions follow the order in which emitColumnRows adds values: flag, flavor
        // expression, flavor value, name, type, details (PathSpec), then the name again (Field).
        columnIndexes = new HashMap();
        columnIndexes.put("@isschema", 0);
        columnIndexes.put("other:FlavorExpr", 1);
        columnIndexes.put("other:FlavorValue", 2);
        columnIndexes.put("ColumnName", 3);
        columnIndexes.put("DataTypeName", 4);
        columnIndexes.put("other:PathSpec", 5);
        columnIndexes.put("other:Field", 6);

        // Child-table rows: flag, flavor expression, flavor value, child path, path spec, and
        // is-array as "true" or "false".
        childIndexes = new HashMap();
        childIndexes.put("@ischildtable", 0);
        childIndexes.put("other:FlavorExpr", 1);
        childIndexes.put("other:FlavorValue", 2);
        childIndexes.put("other:ChildPath", 3);
        childIndexes.put("other:PathSpec", 4);
        childIndexes.put("other:IsArray", 5);

        String bucket = requestContext.getValue("bucket");
        String scope = requestContext.getValue("scope");
        String collection = requestContext.getValue("collection");

        String query = null;
        StringBuilder sbQuery = new StringBuilder();

        // Example: bucket a`b and scope inv with no options set give INFER `a``b`.`inv` WITH
        // {"sample_size":null,"num_sample_values":null,"similarity_metric":null}.
        sbQuery.append("INFER ").append(quoteIdentifier(bucket));

        if (!StringUtil.isNullOrEmpty(scope))
            sbQuery.append(".").append(quoteIdentifier(scope));

        if (!StringUtil.isNullOrEmpty(collection))
            sbQuery.append(".").append(quoteIdentifier(collection));

        sbQuery.append(" WITH ");
        sbQuery.append("{");
        // Options that are not set are sent as JSON null. Set values must pass numericOption or
        // the call fails before any request is made.
        sbQuery.append("\"sample_size\":").append(numericOption("InferSampleSize", requestContext.getValue("InferSampleSize"))).append(",");
        sbQuery.append("\"num_sample_values\":").append(numericOption("InferNumSampleValues", requestContext.getValue("InferNumSampleValues"))).append(",");
        sbQuery.append("\"similarity_metric\":").append(numericOption("InferSimilarityMetric", requestContext.getValue("InferSimilarityMetric")));
        sbQuery.append("}");

        query = sbQuery.toString();

        try {
            // This object receives the HTTP callbacks, so the lists above are filled by the time
            // this returns.
            execute(query, this);
        }
        catch (PrefixedException pe) {
            String msg = pe.getMessage();

            // An empty keyspace or a failed sample of it counts as "no schema" and returns without
            // emitting rows. The check is a substring match on the message; any other error is
            // rethrown.
            if (msg.contains("has no documents") || msg.contains("No documents found"))
                return;
            else if (msg.contains("Error getting random entry from keyspace"))
                return;
            else
                throw pe;
        }

        // The flavor attribute used to split results, or null. The emit methods choose their
        // branch from it.
        String flavorExpr = FilterClause.mostCommonAttribute(flavors);

        if (schemaMode) {
            emitColumnRows(requestContext, flavorExpr);
        }

        if (childTablesMode) {
            emitChildTableRows(requestContext, flavorExpr);
        }
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so x`y becomes `x``y`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Accepts an optional minus sign, digits, an optional fraction and an optional exponent. "12",
     * "-0.5" and "1e3" pass; "+5", ".5" and "1,000" throw. The trimmed text is returned, so " 10 "
     * becomes 10.
     */
    private static String numericOption(String optionName, String value) throws PrefixedException {
        if (value == null)
            return "null";

        String v = value.trim();
        if (!v.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
            throw new PrefixedException("Couchbase", "Invalid numeric value for " + optionName + ": " + value);

        return v;
    }

    private String[] columnNames(Hashtable<String, String> columnTypes) {
        return StringUtil.sortedKeys(columnTypes, false);
    }

    private String[] childTableNames(Hashtable<String, PathEntry> childTables) {
        return StringUtil.sortedKeys(childTables, false);
    }

    /**
     * The branches are tried in order. With allFlavors, every entry is emitted with blank flavor
     * columns. With no flavor expression, only the first entry is emitted. Otherwise one entry is
     * emitted per distinct flavor value. If there are no entries and no flavor expression, nothing
     * is written.
     */
    private void emitColumnRows(RequestContext requestContext, String flavorExpr)
            throws PrefixedException {
        Vector row;
        ColumnDescriptor cd;

        if (allFlavors) {
            for (int i = 0; i < columnTypes.size(); ++i) {
                Hashtable<String, String> entry = columnTypes.get(i);
                Hashtable<String, String> details = columnDetails.get(i);
                String[] names = columnNames(entry);

                for (String name : names) {
                    row = new Vector();
                    row.add("true");
                    row.add("");
                    row.add("");
                    row.add(name);
                    row.add(entry.get(name));
                    // A missing details entry becomes an empty string, so every row still has
                    // seven values.
                    if (details.containsKey(name))
                        row.add(details.get(name));
                    else
                        row.add("");
                    row.add(name);

                    // The current row descriptor is fetched again for each row, then filled and
                    // committed before the next row is built.
                    cd = requestContext.getCurrentRow();
                    cd.setActive(true);
                    cd.setColumnIndexes(columnIndexes);
                    cd.setValues(row);
                    requestContext.commitColumn();
                }
            }
        }
        else if (flavorExpr == null && columnTypes.size() > 0) {
            Hashtable<String, String> entry = columnTypes.get(0);
            Hashtable<String, String> details = columnDetails.get(0);
            String[] names = columnNames(entry);

            for (String name : names) {
                row = new Vector();
                row.add("true");
                row.add("");
                row.add("");
                row.add(name);
                row.add(entry.get(name));
                if (details.containsKey(name))
                    row.add(details.get(name));
                else
                    row.add("");
                row.add(name);

                cd = requestContext.getCurrentRow();
                cd.setActive(true);
                cd.setColumnIndexes(columnIndexes);
                cd.setValues(row);
                requestContext.commitColumn();
            }
        }
        else if (flavorExpr != null) {
            // Multiple flavors of the data. Process one flavor at a time.
            Hashtable<String, FilterClause> flavorsSeen = new Hashtable<String, FilterClause>();

            for (int i = 0; i < flavors.size(); ++i) {
                // Entries whose flavor list has no clause matching flavorExpr give null here and
                // are skipped.
                FilterClause flavor = FilterClause.match(flavors.get(i), flavorExpr);
                if (flavor == null)
                    continue;

                // Only the first entry for each flavor value is used. For example, if entries 0
                // and 2 both have the value hotel, only entry 0 produces rows.
                if (flavorsSeen.containsKey(flavor.getValue()))
                    continue;

                flavorsSeen.put(flavor.getValue(), flavor);

                Hashtable<String, String> entry = columnTypes.get(i);
                Hashtable<String, String> details = columnDetails.get(i);
                String[] names = columnNames(entry);

                for (String name : names) {
                    row = new Vector();
                    row.add("true");
                    // Column 1 is the clause text URL-encoded; column 2 is its raw value.
                    row.add(CouchbaseRestClient.urlEncode(flavor.toString()));
                    row.add(flavor.getValue());
                    row.add(name);
                    row.add(entry.get(name));
                    if (details.containsKey(name))
                        row.add(details.get(name));
                    else
                        row.add("");
                    row.add(name);

                    cd = requestContext.getCurrentRow();
                    cd.setActive(true);
                    cd.setColumnIndexes(columnIndexes);
                    cd.setValues(row);
                    requestContext.commitColumn();
                }
            }
        }
    }

    /**
     * Uses the same three-way selection as emitColumnRows, but over childTables, and writes
     * six-value rows laid out by childIndexes.
     */
    private void emitChildTableRows(RequestContext requestContext, String flavorExpr) throws PrefixedException {
        Vector row;
        ColumnDescriptor cd;

        if (allFlavors) {
            for (int i = 0; i < childTables.size(); ++i) {
                Hashtable<String, PathEntry> entry = childTables.get(i);
                String[] names = childTableNames(entry);

                for (String name : names) {
                    PathEntry pe = entry.get(name);
                    row = new Vector();
                    row.add("true");
                    row.add("");
                    row.add("");
                    row.add(pe.childPath);
                    row.add(pe.pathSpec);
                    // The array flag is written as text to match the other string values in the
                    // row.
                    row.add(pe.isArray ? "true" : "false");

                    cd = requestContext.getCurrentRow();
                    cd.setActive(true);
                    cd.setColumnIndexes(childIndexes);
                    cd.setValues(row);
                    requestContext.commitColumn();
                }
            }
        }
        else if (flavorExpr == null && childTables.size() > 0) {
            Hashtable<String, PathEntry> entry = childTables.get(0);
            String[] names = childTableNames(entry);

            for (String name : names) {
                PathEntry pe = entry.get(name);
                row = new Vector();
                row.add("true");
                row.add("");
                row.add("");
                row.add(pe.childPath);
                row.add(pe.pathSpec);
                row.add(pe.isArray ? "true" : "false");

                cd = requestContext.getCurrentRow();
                cd.setActive(true);
                cd.setColumnIndexes(childIndexes);
                cd.setValues(row);
                requestContext.commitColumn();
            }
        }
        else if (flavorExpr != null) {
            // Multiple flavors of the data. Process one flavor at a time.
            Hashtable<String, FilterClause> flavorsSeen = new Hashtable<String, FilterClause>();

            for (int i = 0; i < flavors.size(); ++i) {
                FilterClause flavor = FilterClause.match(flavors.get(i), flavorExpr);
                if (flavor == null)
                    continue;

                if (flavorsSeen.containsKey(flavor.getValue()))
                    continue;

                flavorsSeen.put(flavor.getValue(), flavor);

                Hashtable<String, PathEntry> entry = childTables.get(i);
                String[] names = childTableNames(entry);

                for (String name : names) {
                    PathEntry pe = entry.get(name);
                    row = new Vector();
                    row.add("true");
                    row.add(CouchbaseRestClient.urlEncode(flavor.toString()));
                    row.add(flavor.getValue());
                    row.add(pe.childPath);
                    row.add(pe.pathSpec);
                    row.add(pe.isArray ? "true" : "false");

                    cd = requestContext.getCurrentRow();
                    cd.setActive(true);
                    cd.setColumnIndexes(childIndexes);
                    cd.setValues(row);
                    requestContext.commitColumn();
                }
            }
        }
    }

    @Override
    public void onData(int state, byte[] buffer, int offset, int size) {
        // Bytes are decoded only when state is 1. A decoding failure is recorded as the first
        // error instead of being thrown, because this callback declares no checked exceptions.
        if (state == 1) {
            try {
                utf8Decoder.write(buffer, offset, size);
            }
            catch (Exception ex) {
                if (error == null)
                    error = new PrefixedException("Couchbase", "Failure when decoding server response: " + StringUtil.getMessage(ex));
            }
        }
    }

    @Override
    public void onString(String name) {
        // Moves between states on the names the JSON parser reports. At the root, Flavor,
        // properties and errors each choose what follows. Names are ignored in states 2, 5 and 6.
        switch (parseState) {
            case 1: // root
                if (name.equals("Flavor"))
                    parseState = 2;
                else if (name.equals("properties")) {
                    // A new SchemaParser is created for each properties object, so its results
                    // never mix with those of an earlier entry.
                    propertiesParser = new SchemaParser(periodsSeparator, childSeparator, flattenObjects, flattenArrays, ignoreChildAggregates, numericStrings);
                    parseState = 3;
                }
                else if (name.equals("errors"))
                    parseState = 4;
                break;
            case 3: // properties
                propertiesParser.onString(name);
                break;
            case 4: // errors
                // Inside errors, only the msg name advances, so that its value can be read.
                if (name.equals("msg"))
                    parseState = 5;
                break;
        }
    }

    @Override
    public void onClose(String name) {
        // Only state 3 reacts to closing brackets, and it passes them on to the SchemaParser.
        switch (parseState) {
            case 3: // properties
                propertiesParser.onClose(name);
                // The three results are appended together, which keeps the lists at equal length.
                // Parsing then returns to the root to look for the next Flavor or properties.
                if (propertiesParser.isDone()) {
                    propertiesParser.finalizeTypes();
                    columnDetails.add(propertiesParser.getContainers());
                    columnTypes.add(propertiesParser.getTypes());
                    childTables.add(propertiesParser.getEntries());
                    propertiesParser = null;
                    parseState = 1;
                }
                break;
        }
    }

    @Override
    public void onValue(String value) {
        ArrayList<FilterClause> flavor;

        switch (parseState) {
            case 2:
                // The flavor string is parsed into a filter-clause list and appended. The state
                // then returns to the root.
                flavor = FilterClause.parseList(value);
                flavors.add(flavor);
                parseState = 1;
                break;
            case 3:
                propertiesParser.onValue(value);
                break;
            case 5:
                // State 6 has no case in any callback, so once the first error message is read,
                // the rest of the response no longer changes any state.
                parseState = 6;
                if (error == null)
                    error = new PrefixedException("Couchbase", "Error recevied from server: " + value);
                break;
        }
    }

    @Override
    public void onHeader(String headerName, String headerValue) {
        // The header name is compared ignoring case. Its value must contain the lowercase text
        // json, or the response is recorded as an error.
        if (StringUtil.equalsIgnoreCase(headerName, "content-type")) {
            if (headerValue.contains("json") == false) {
                if (error == null) {
                    error = new PrefixedException("Couchbase", "Invalid JSON markup. Expected json, but instead found [" + headerValue + "]");
                }
            }
        }
    }

    @Override
    public void onError(int statusCode, String statusLine) {
        // A status of 0 is ignored. Otherwise the numeric code becomes the error's prefix, unless
        // an earlier error is already recorded.
        if (statusCode != 0 && error == null) {
            error = new PrefixedException("" + statusCode, statusLine);
        }
    }

    /**
     * This and the callbacks that follow are empty implementations required by the declared
     * interfaces.
     */
    @Override
    public void onStatus(int state, String name) {
    }

    @Override
    public void onStartElement(String name) {
    }

    @Override
    public void onEndElement(String value) {
    }

    @Override
    public void onStartDocument() {
    }

    @Override
    public void onEndDocument() {
    }

    @Override
    public void onAttr(int cycleNo, String returnValue) {
    }

    @Override
    public void onTag(String tagName, int level, String path) {
    }

    @Override
    public void onCount(int level) {
    }

    @Override
    public void onFlag(String name, boolean[] cancel) {
    }

    @Override
    public void onEntity(String tagName, String id, String rawTextBefore, String tagText, String field, boolean selfClosed) {
    }

    @Override
    public void onNode(byte[] buffer, String prefix, String CDATA, String postfix, boolean[] cancelRef) {
    }

    @Override
    public void onText(String pathPart) {
    }

    @Override
    public void onRowCount(int level) {
    }

    @Override
    public void onNameIndex(String name, int handleId, String value) {
    }

    @Override
    public void writeChars(char[] buffer, int offset, int size) throws Exception {
        // Feeds decoded characters into jsonParser piece by piece as they arrive. Its events drive
        // onString, onValue and onClose above.
        jsonParser.parse(buffer, offset, size);
    }
}

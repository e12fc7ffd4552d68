package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class InferResultParser extends CouchbaseRestClient
        implements Procedure, TransferListener, DataListener, JsonHandler {
    private HashMap columnIndexes;
    private HashMap childIndexes;

    private String childSeparator;
    private String periodsSeparator;
    private boolean flattenObjects;
    private int flattenArrays;
    private boolean ignoreChildAggregates;
    private boolean numericStrings;

    private SchemaParser propertiesParser;

    private JsonEventParser jsonParser;
    private TextDecoder utf8Decoder;

    // 1 = root, 2 = Flavor value, 3 = properties, 4 = errors, 5 = error message, 6 = error read
    private int parseState;
    private boolean allFlavors;

    private boolean schemaMode;
    private boolean childTablesMode;

    private ArrayList<ArrayList<FilterClause>> flavors;
    private ArrayList<Hashtable<String, String>> columnTypes;
    private ArrayList<Hashtable<String, String>> columnDetails;
    private ArrayList<Hashtable<String, PathEntry>> childTables;

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void execute(RequestContext requestContext) throws ProcedureException {
        setConnection(requestContext);
        RequestParameterRequired("Infer", "bucket");
        RequestParameterRequired("Infer", "mode");

        ignoreChildAggregates =
                StringUtils.toBoolean(requestContext.getParameter("IgnoreChildAggregates"),
                        false);

        allFlavors =
                StringUtils.toBoolean(requestContext.getParameter("allflavors"), false);

        numericStrings =
                StringUtils.toBoolean(requestContext.getParameter("NumericStrings"), true);

        String modeStr = requestContext.getParameter("mode").toLowerCase();
        String[] modes = StringUtils.split(modeStr, ',');

        schemaMode = false;
        childTablesMode = false;

        for (String mode : modes) {
            if (mode.equals("schema"))
                schemaMode = true;

            if (mode.equals("child_tables"))
                childTablesMode = true;
        }

        utf8Decoder = new TextDecoder("UTF-8", this);

        jsonParser = new JsonEventParser();
        jsonParser.setHandler(this);
        jsonParser.setBuildDom(false);
        jsonParser.setValidate(false);
        jsonParser.config("FireEventsOnBrackets=True");
        jsonParser.config("CacheContent=false");

        parseState = 1;
        flavors = new ArrayList<ArrayList<FilterClause>>();
        columnTypes = new ArrayList<Hashtable<String, String>>();
        columnDetails = new ArrayList<Hashtable<String, String>>();
        childTables = new ArrayList<Hashtable<String, PathEntry>>();

        flattenObjects = StringUtils.toBoolean(requestContext.getParameter("FlattenObjects"), true);
        flattenArrays = StringUtils.toInt(requestContext.getParameter("FlattenArrays"), 0);

        childSeparator = requestContext.getParameter("ChildSeparator");
        periodsSeparator = requestContext.getParameter("PeriodsSeparator");

        columnIndexes = new HashMap();
        columnIndexes.put("@isschema", 0);
        columnIndexes.put("other:FlavorExpr", 1);
        columnIndexes.put("other:FlavorValue", 2);
        columnIndexes.put("ColumnName", 3);
        columnIndexes.put("DataTypeName", 4);
        columnIndexes.put("other:PathSpec", 5);
        columnIndexes.put("other:Field", 6);

        childIndexes = new HashMap();
        childIndexes.put("@ischildtable", 0);
        childIndexes.put("other:FlavorExpr", 1);
        childIndexes.put("other:FlavorValue", 2);
        childIndexes.put("other:ChildPath", 3);
        childIndexes.put("other:PathSpec", 4);
        childIndexes.put("other:IsArray", 5);

        String bucket = requestContext.getParameter("bucket");
        String scope = requestContext.getParameter("scope");
        String collection = requestContext.getParameter("collection");

        String query = null;
        StringBuilder sbQuery = new StringBuilder();

        sbQuery.append("INFER ").append(quoteIdentifier(bucket));

        if (!StringUtils.isNullOrEmpty(scope))
            sbQuery.append(".").append(quoteIdentifier(scope));

        if (!StringUtils.isNullOrEmpty(collection))
            sbQuery.append(".").append(quoteIdentifier(collection));

        sbQuery.append(" WITH ");
        sbQuery.append("{");
        sbQuery.append("\"sample_size\":").append(numericOption("InferSampleSize", requestContext.getParameter("InferSampleSize"))).append(",");
        sbQuery.append("\"num_sample_values\":").append(numericOption("InferNumSampleValues", requestContext.getParameter("InferNumSampleValues"))).append(",");
        sbQuery.append("\"similarity_metric\":").append(numericOption("InferSimilarityMetric", requestContext.getParameter("InferSimilarityMetric")));
        sbQuery.append("}");

        query = sbQuery.toString();

        try {
            executeQuery(query, this);
        }
        catch (ProcedureException pe) {
            String msg = pe.getMessage();

            if (msg.contains("has no documents") || msg.contains("No documents found"))
                return;
            else if (msg.contains("Error getting random entry from keyspace"))
                return;
            else
                throw pe;
        }

        String flavorExpr = FilterClause.buildExpression(flavors);

        if (schemaMode) {
            emitColumnRows(requestContext, flavorExpr);
        }

        if (childTablesMode) {
            emitChildTableRows(requestContext, flavorExpr);
        }
    }

    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    private static String numericOption(String optionName, String value) throws ProcedureException {
        if (value == null)
            return "null";

        String v = value.trim();
        if (!v.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
            throw new ProcedureException("Couchbase", "Invalid numeric value for " + optionName + ": " + value);

        return v;
    }

    private String[] columnNames(Hashtable<String, String> columnTypes) {
        return StringUtils.getKeys(columnTypes);
    }

    private String[] childTableNames(Hashtable<String, PathEntry> childTables) {
        return StringUtils.getKeys(childTables);
    }

    private void emitColumnRows(RequestContext requestContext, String flavorExpr)
            throws ProcedureException {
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
                    if (details.containsKey(name))
                        row.add(details.get(name));
                    else
                        row.add("");
                    row.add(name);

                    cd = requestContext.getCurrentRow();
                    cd.setActive(true);
                    cd.setColumnIndexes(columnIndexes);
                    cd.setValues(row);
                    requestContext.commitRow();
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
                requestContext.commitRow();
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

                Hashtable<String, String> entry = columnTypes.get(i);
                Hashtable<String, String> details = columnDetails.get(i);
                String[] names = columnNames(entry);

                for (String name : names) {
                    row = new Vector();
                    row.add("true");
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
                    requestContext.commitRow();
                }
            }
        }
    }

    private void emitChildTableRows(RequestContext requestContext, String flavorExpr) throws ProcedureException {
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
                    row.add(pe.isArray ? "true" : "false");

                    cd = requestContext.getCurrentRow();
                    cd.setActive(true);
                    cd.setColumnIndexes(childIndexes);
                    cd.setValues(row);
                    requestContext.commitRow();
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
                requestContext.commitRow();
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
                    requestContext.commitRow();
                }
            }
        }
    }

    @Override
    public void onData(int state, byte[] buffer, int offset, int size) {
        if (state == 1) {
            try {
                utf8Decoder.decode(buffer, offset, size);
            }
            catch (Exception ex) {
                if (lastError == null)
                    lastError = new ProcedureException("Couchbase", "Failure when decoding server response: " + StringUtils.errorMessage(ex));
            }
        }
    }

    @Override
    public void onKey(String name) {
        switch (parseState) {
            case 1: // root
                if (name.equals("Flavor"))
                    parseState = 2;
                else if (name.equals("properties")) {
                    propertiesParser = new SchemaParser(periodsSeparator, childSeparator, flattenObjects, flattenArrays, ignoreChildAggregates, numericStrings);
                    parseState = 3;
                }
                else if (name.equals("errors"))
                    parseState = 4;
                break;
            case 3: // properties
                propertiesParser.onKey(name);
                break;
            case 4: // errors
                if (name.equals("msg"))
                    parseState = 5;
                break;
        }
    }

    @Override
    public void onEndValue(String name) {
        switch (parseState) {
            case 3: // properties
                propertiesParser.onEndValue(name);
                if (propertiesParser.isDone()) {
                    propertiesParser.finalizeTypes();
                    columnDetails.add(propertiesParser.getTypes());
                    columnTypes.add(propertiesParser.getEntries());
                    childTables.add(propertiesParser.getContainers());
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
                flavor = FilterClause.parseList(value);
                flavors.add(flavor);
                parseState = 1;
                break;
            case 3:
                propertiesParser.onValue(value);
                break;
            case 5:
                parseState = 6;
                if (lastError == null)
                    lastError = new ProcedureException("Couchbase", "Error recevied from server: " + value);
                break;
        }
    }

    @Override
    public void checkContentType(String headerName, String headerValue) {
        if (StringUtils.equalsIgnoreCase(headerName, "content-type")) {
            if (headerValue.contains("json") == false) {
                if (lastError == null) {
                    lastError = new ProcedureException("Couchbase", "Invalid JSON markup. Expected json, but instead found [" + headerValue + "]");
                }
            }
        }
    }

    @Override
    public void onStatusError(int statusCode, String statusLine) {
        if (statusCode != 0 && lastError == null) {
            lastError = new ProcedureException("" + statusCode, statusLine);
        }
    }

    @Override
    public void onStateChanged(int state, String name) {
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
    public void onCycleComplete(int cycleNo, String returnValue) {
    }

    @Override
    public void onTag(String tagName, int level, String path) {
    }

    @Override
    public void onLevelStart(int level) {
    }

    @Override
    public void onBeforeElement(String name, boolean[] cancel) {
    }

    @Override
    public void onRawTag(String tagName, String id, String rawTextBefore, String tagText, String field, boolean selfClosed) {
    }

    @Override
    public void onCData(byte[] buffer, String prefix, String CDATA, String postfix, boolean[] cancelRef) {
    }

    @Override
    public void onPathPart(String pathPart) {
    }

    @Override
    public void onLevelEnd(int level) {
    }

    @Override
    public void onHandleValue(String name, int handleId, String value) {
    }

    @Override
    public void onCharacters(char[] buffer, int offset, int size) throws Exception {
        jsonParser.parse(buffer, offset, size);
    }
}

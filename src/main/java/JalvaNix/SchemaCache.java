package JalvaNix;

import java.util.Hashtable;

/** Cache of known entities and their flavor */
public class SchemaCache {
    /**
     * Keys are lowercased, so lookups ignore case. The first entry stored under a name wins, and
     * later adds are ignored.
     */
    private Hashtable<String, TableEntry> tables = new Hashtable<>();
    private String separator;
    private String flavorTableSeparator;
    private String keyspaceSeparator;
    private boolean dataverseMode;
    private boolean collectionAsTable;
    private String[] defaultNames;
    private Logger logger;

    /** Instantiate a cache. */
    public SchemaCache(boolean dataverseMode, Logger logger) {
        this.dataverseMode = dataverseMode;

        // Defaults: "." before the flavor value, "_" between path parts, "." between bucket, scope
        // and collection.
        this.flavorTableSeparator = ".";
        this.separator = "_";
        this.keyspaceSeparator = ".";
        this.collectionAsTable = false;
        this.logger = logger;
    }

    /** Set the flavor separator.  Default value is '.'. */
    public void setFlavorSeparator(String separator) {
        this.flavorTableSeparator = separator;
    }

    /** Set the separator used to split and join column paths.  Default value is '_'. */
    public void setChildSeparator(String separator) {
        this.separator = separator;
    }
    
    /** Set the separator used to find the schema i.e bucket,collection and scope */
    public void setDataverseSeparator(String keyspaceSeparator) {
        this.keyspaceSeparator = keyspaceSeparator;
    }

    /** Set if to use collection as table name. */
    public void setCollectionAsTable(boolean val) {
        this.collectionAsTable = val;
    }
    
    /** Set the name 1.bucket/dataverse, 2.scope. */
    public void setDefaultNames(String[] names) {
        // Element 0 is the bucket; an optional element 1 is the scope. Used only in dataverse mode
        // when no bucket was found.
        this.defaultNames = names;
    }

    /** @return The current separator. */
    public String getSeparator() {
        return separator;
    }

    /** @return Name 1 bucket, 2 scope */
    public String[] getDefaultNames() {
        return this.defaultNames;
    }

    // {{ Cache management

    /** Check if a table exists for a certain name. */
    private boolean containsTable(String tableName) {
        return tables.containsKey(tableName.toLowerCase());
    }

    /** Load the table definition for the fully-specified name. */
    private void ensureTable(ConnectionInfo connection, String tableName) throws PrefixedException {
        // Already got this one.

        if (containsTable(tableName)) {return;}

        // Ask the connection to load the table.
        TableInfo table = ConfigParser.parseTable(connection, connection.getCatalog(), connection.getSchema(), tableName, true, true);
        // Runs only when the name is not yet cached.
        addTableFromEntry(table);
    }

    /** Load the definition tables using a connection object. */
    public void loadTableFromConnection(RequestContext config, String tableName) throws PrefixedException {
        ConnectionInfo connection = (ConnectionInfo) config.getObject("connection");
        loadTablePath(connection, tableName);
    }

    /** Add all parent tables required for the given table. */
    public void loadTablePath(ConnectionInfo connection, String tableName) throws PrefixedException {
        // Go through and load each parent in the path.

        String[] parts = StringUtil.split(tableName, this.separator);
        // Every prefix is loaded in order. With separator "_", "a_b_c" loads "a", then "a_b", then
        // "a_b_c".
        StringBuilder buf = new StringBuilder();
        for (int n = 0; n < parts.length; n++) {
            if (n > 0) {buf.append(this.separator);}
            buf.append(parts[n]);
            try {
                ensureTable(connection, buf.toString());
            } catch (Exception ex) {
                // A prefix that is not a table is logged and skipped. Any other error is rethrown
                // and stops the remaining levels.
                if (logger != null) {logger.logException(2, LogCategory.METADATA_WARNING, ex);}

                if (!StringUtil.getMessage(ex).contains("A table could not be found")) {throw ErrorWrapper.wrap(ex, ErrorCategory.METADATA);}
            }
        }

        // Grab the metadata for the original table, if it exists.

        if (containsTable(tableName)) {
            // Also registers the table under its full name, with the same bucket, collection and
            // scope but no flavor or path. Lookups by that name then resolve.
            String alias = getFullName(tableName);
            if (!containsTable(alias)) {
                TableEntry table = this.tables.get(tableName.toLowerCase());
                addTable(alias, table.bucket, table.collection, table.scope, "", "", "", "", false);
            }
        }
    }

    /** Add the metadata from a TableInfo to the cache. */
    public void addTableFromEntry(TableInfo newTable) throws PrefixedException {
        String tableName = newTable.getName();
        if (containsTable(tableName)) {
            return;
        }

        String bucketName = newTable.getOption("other:Bucket");
        String collection = StringUtil.defaultIfNull(newTable.getOption("other:Collection"), "");
        String scope = StringUtil.defaultIfNull(newTable.getOption("other:Scope"), "");
        String flavorName = StringUtil.defaultIfNull(newTable.getOption("other:FlavorExpr"), "");
        String flavorValue= StringUtil.defaultIfNull(newTable.getOption("other:FlavorValue"), "");

        // Flavor name and value are URL-decoded before being stored.
        flavorName = CouchbaseRestClient.urlDecode(flavorName);
        flavorValue = CouchbaseRestClient.urlDecode(flavorValue);
        String childPath = StringUtil.defaultIfNull(newTable.getOption("other:ChildPath"), "");
        String pathSpec = StringUtil.defaultIfNull(newTable.getOption("other:PathSpec"), "");
        boolean nested = StringUtil.toBoolean(newTable.getOption("other:IsArray"), false);

        // Not all entry types populate the Bucket name option;  make sure we have
        // a reasonable name.

        if (StringUtil.isNullOrEmpty(bucketName)) {
            bucketName = newTable.getOption("other:Bucketname");
        }

        if (StringUtil.isNullOrEmpty(flavorName)) {
            flavorName = StringUtil.defaultIfNull(newTable.getOption("other:FlavorExpr"), "");
        }

        String dataversename = StringUtil.defaultIfNull(newTable.getOption("other:Dataverse"), "");

		// For the new dataverse set bucketname to dataversename.
		// In case if some of dataverse not having collection by default collection considered as bucketname.
		if(this.dataverseMode && (!StringUtil.isNullOrEmpty(dataversename))) {
			// In dataverse mode the dataverse becomes the bucket, and the Bucket option becomes
			// the collection.
			bucketName = StringUtil.defaultIfNull(newTable.getOption("other:Dataverse"), "");
			collection = newTable.getOption("other:Bucket");
		}
		
		// Default names apply only if no bucket was found. The scope is taken only when exactly
		// two names were given.
		if (StringUtil.isNullOrEmpty(bucketName) && dataverseMode && this.defaultNames != null) {
			bucketName = this.defaultNames[0];
			if (this.defaultNames.length == 2) {
				scope = this.defaultNames[1];
			}
		}
        
        // Fall back to the table name for a missing collection in dataverse mode,
        // otherwise for a missing bucket.
        
        if (dataverseMode && StringUtil.isNullOrEmpty(collection)) {
            collection = tableName;
        } else if (!dataverseMode && StringUtil.isNullOrEmpty(bucketName)) {
            bucketName = tableName;
        }

        // Add the table to the local cache.

        addTable(tableName, bucketName, collection, scope, flavorName, flavorValue, childPath, pathSpec, nested);
    }

    /**Add a known table and flavor. */
    public void addTable(String tableName,
                         String bucketName,
                         String collectionName,
                         String scopeName,
                         String flavorName,
                         String flavorValue,
                         String childPath,
                         String pathSpec,
                         boolean nested) {

        // An existing entry is never replaced.
        if (containsTable(tableName)) {return;}

        TableEntry entry = new TableEntry();
        entry.tableName = tableName;
        entry.bucket = bucketName;
        entry.collection = collectionName;
        entry.scope = scopeName;
        entry.flavor = flavorName;
        entry.flavorValue = flavorValue;
        entry.childPath = childPath;
        entry.pathSpec = pathSpec;
        entry.nested = nested;

        if (!StringUtil.isNullOrEmpty(childPath)) {
            entry.pathParts = PathSqlUtil.toPathSteps(childPath, pathSpec, this.separator);

            // May not have been able to process all path spec expressions;
            // replace with the safe empty string if that happens.
            for (int n = 0; n < entry.pathParts.length; n++) {
                // The null steps stay in pathParts. Clearing childPath makes getChildPath and
                // getParentName treat the table as a document table.
                if (entry.pathParts[n] == null) {entry.childPath = ""; break;}
            }
        }

        tables.put(tableName.toLowerCase(), entry);
    }

    /** Get information about a table. */
    private TableEntry getTableEntry(String tableName) throws PrefixedException {
        // An unknown table raises a metadata error rather than returning null.
        String key = tableName.toLowerCase();
        if (!tables.containsKey(key)) {
            throw (ErrorWrapper.create(
                new ErrorDetails.ErrorDetailsBuilder()
                .category(ErrorCategory.METADATA)
                .message("Table [" + tableName + "] was not found in loaded schemas")
                .build()
            ));
        }
        return tables.get(key);
    }

    // }}

    // {{ Schema information

    /** Retrieve primary key for a table. */
    public String[] getPrimaryKey(String tableName) throws PrefixedException {
        // The key is the path steps up to and including the last array step. It is null when there
        // is no path or no array step.
        String[] parts = getTableEntry(tableName).pathParts;
        if (parts == null) {return null;}

        int arrayIndex = PathSqlUtil.lastArrayIndex(parts);
        if (arrayIndex == -1) {
            return null;
        } else {
            return PathSqlUtil.sliceSteps(parts, 0, arrayIndex + 1, false);
        }
    }

    /** Retrieve the first key name (without the array prefix) for a table. */
    public String getFirstKeyName(String tableName) throws PrefixedException {
        String[] parts = getPrimaryKey(tableName);
        if (parts == null) {
            return "";
        } else {
            // Only the first joined name is returned.
            return PathSqlUtil.joinPathSteps(parts, this.separator)[0];
        }
    }

    /** Get columnReference to table with the qualified primary key. If there is no primary key, returns the real table name. */
    public String getQualifiedPath(String tableName) throws PrefixedException {
        String firstCol = getFirstKeyName(tableName);
        String fullName = getFullName(tableName);
        if (StringUtil.isNullOrEmpty(firstCol)) {return fullName;}
        // For example, full name "b.s.c" and key "items" give "b.s.c_items".
        return fullName + this.separator + firstCol;
    }

    /** Get fully-qualified bucket name. */
    public String getFullName(String tableName) throws PrefixedException {
    	String fullname = "";

        TableEntry info = getTableEntry(tableName);
        // Collection alone when collections are tables in dataverse mode. Otherwise the non-empty
        // bucket, scope and collection are joined, e.g. "b.s.c".
        if (dataverseMode && this.collectionAsTable) {
        	fullname = info.collection;
        } else {
        	fullname = info.bucket;
            // Scope
	        if(!StringUtil.isNullOrEmpty(info.scope)) {
	        	fullname += this.keyspaceSeparator + info.scope;
	        }
	        
	        // Collection
	        if(!StringUtil.isNullOrEmpty(info.collection)) {
	        	fullname += this.keyspaceSeparator + info.collection;
	        }
        }

        // Base document table;  or a global projection such as ALL_* tables.

        if (info.flavor.equals("")) {
            return fullname;
        } else {
            // A flavored table appends its flavor value, e.g. "b.s.c" with value "t1" gives
            // "b.s.c.t1".
            return fullname + this.flavorTableSeparator + info.flavorValue;
        }
    }

    /** Get bucket name for a table. */
    public String getBucket(String tableName) throws PrefixedException {
        return getTableEntry(tableName).bucket;
    }

    /** Get collection name for a table. */
    public String getCollection(String tableName) throws PrefixedException {
        return getTableEntry(tableName).collection;
    }
    
    /** Get scope name for a table. */
    public String getScope(String tableName) throws PrefixedException {
        return getTableEntry(tableName).scope;
    }

    /** Get the display name for a table. */
    public String getDisplayName(String tableName) throws PrefixedException {
        TableEntry entry = getTableEntry(tableName);
        String name;
        // Prefers the collection and falls back to the bucket when the collection is empty.
        if (StringUtil.isNullOrEmpty(entry.collection)) {
            name = entry.bucket;
        } else {
            name = entry.collection;
        }
        return name;
    }


    /** Get table flavor. */
    public String getFlavor(String tableName) throws PrefixedException {
        return getTableEntry(tableName).flavor;
    }

    /** Get path within a document that this parent table refers to. */
    public String getChildPath(String tableName) throws PrefixedException {
        return getTableEntry(tableName).childPath;
    }

    /** @return How many array levels deep this table is virtualized for. Counts from 1 (first level). */
    public int getArrayDepth(String tableName) throws PrefixedException {
        String[] parts = getTableEntry(tableName).pathParts;
        if (parts == null) {
            return 0;
        } else {
            int count = 0;
            // Steps come in pairs with the kind at even positions. One "a" step gives 2, no array
            // steps give 1, no path gives 0.
            for (int n = 0; n < parts.length; n += 2) {
                if (parts[n].equals("a")) {count++;}
            }
            return count + 1;
        }
    }

    /** Normalized set of column paths for a table. */
    public String[] getColumnPaths(String tableName) throws PrefixedException {
        return getTableEntry(tableName).pathParts;
    }

    /** Check if the table can return multiple values. */
    public boolean isNested(String tableName) throws PrefixedException {
        return getTableEntry(tableName).nested;
    }

    /** Name of the table holding the array of a child table; "" for a document table. */
    public String getParentName(String tableName) throws PrefixedException {
        // Child tables name their parent by the qualified path, which includes the array key.
        return StringUtil.isNullOrEmpty(getChildPath(tableName)) ? "" : getQualifiedPath(tableName);
    }

    /** Path of the table's rows within its document; "" for a document table. */
    public String resolveSource(String tableName) throws PrefixedException {
        return getChildPath(tableName);
    }

    /** Name of the document table a child table belongs to. */
    public String getFamilyRoot(String tableName) throws PrefixedException {
        return getFullName(tableName);
    }

    // }}
}

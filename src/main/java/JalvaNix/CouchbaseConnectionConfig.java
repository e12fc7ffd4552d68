/*
 * Builds the checked connection settings for a Couchbase data source. resolveConnection copies
 * each listed property from the ConnectionInfo in the request context into the ColumnDescriptor.
 * It then rewrites values to canonical forms, strips a URL scheme from Server, checks that the
 * authentication inputs fit the chosen scheme, and derives page-size and StrictCompare entries.
 * Any invalid value or combination throws the error built by ErrorWrapper.create, with category
 * DATA_SOURCE and code 327683. ConfigParser.configure runs only after every check has passed, and
 * the connection is returned.
 */
package JalvaNix;

public class CouchbaseConnectionConfig {

  /**
   * Keys copied from the connection into the descriptor under the same names; the other entries
   * used below, such as location, doctypefield and the StrictCompare flags, are set separately.
   */
  private static final String[] propertyNames = new String[]{
    "AllowJSONParameters",
    "AnalyticsPort",
    "ChildSeparator",
    "ConnectionMode",
    "CouchbaseService",
    "CreateTableRamQuota",
    "CreateTableSynchronizeDelay",
    "CredentialsFile",
    "Dataverse",
    "DataverseSeparator",
    "DeleteCollectionsWithBucket",
    "ExposeTTL",
    "FlexibleSchemas",
    "IgnoreChildAggregates",
    "InferNumSampleValues",
    "InferSampleSize",
    "InferSimilarityMetric",
    "InsertNullValues",
    "MaxColumnNameSize",
    "NewChildJoinsMode",
    "N1QLPort",
    "NumericStrings",
    "PageSize",
    "Password",
    "PeriodsSeparator",
    "FlattenArrays",
    "FlattenObjects",
    "FlavorSeparator",
    "QueryExecutionTimeout",
    "QueryPassthrough",
    "RowScanDepth",
    "SearchPort",
    "Server",
    "StrictComparison",
    "TableSupport",
    "TransactionDurability",
    "TransactionTimeout",
    "TypeDetectionScheme",
    "UpdateNullValues",
    "User",
    "UseCollectionsForDDL",
    "UseSSL",
    "UseTransactions",
    "WebConsolePort"
  };

  /**
   * Maps the legacy UseInfer option onto the TypeDetectionScheme property.
   */
  private static void upgradeTypeDetection(ConnectionInfo connection, ColumnDescriptor properties) throws PrefixedException {
    boolean useinfer = StringUtil.toBoolean(connection.getProperty("UseInfer"), false);
    // Only a plain doctype value is rewritten, and only when UseInfer is true: DocType with
    // UseInfer=true becomes infer, while DocType=kind or RowScan is left alone.
    if (StringUtil.equalsIgnoreCase(properties.getValue("TypeDetectionScheme"), "doctype") && useinfer) {
      properties.set("TypeDetectionScheme", "infer");
    }
  }

  /**
   * @param config source holding the connection
   * @param column ColumnDescriptor connection string (filled out by resolveConnection)
   */
  public static ConnectionInfo resolveConnection(RequestContext config, ColumnDescriptor column) throws PrefixedException {
    // The request context must hold the ConnectionInfo under the key connection.
    ConnectionInfo connection = (ConnectionInfo) config.getObject("connection");
    for (int i = 0; i < propertyNames.length; ++i) {
      String key = propertyNames[i];
      String value = connection.getProperty(key);
      column.set(key, value);
    }
    // Username is a fallback alias for User: it fills User only when User is empty, so an explicit
    // User wins.
    String username = connection.getProperty("Username");
    if (StringUtil.isNullOrEmpty(column.getValue("User")) && !StringUtil.isNullOrEmpty(username)) {
      column.set("User", username);
    }
    column.set("location", connection.getLocation());
    // The upgrade runs before the TypeDetectionScheme parsing below, so an infer value set here is
    // lowercased and validated like one the user supplied.
    upgradeTypeDetection(connection, column);

    // Server is checked before anything else, since the hostname handling below reads it.
    if (StringUtil.isNullOrEmpty(column.getValue("Server"))) {
      throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("Must specify Server before connecting to Couchbase").build());
    }

    String couchbaseService = column.getValue("CouchbaseService");
    // The service must be N1QL or Analytics in either case; it later decides which port an active
    // cloud port replaces.
    if (!(StringUtil.equalsIgnoreCase(couchbaseService, "n1ql") || StringUtil.equalsIgnoreCase(couchbaseService, "analytics"))) {
      throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("CouchbaseService must be either 'N1QL' or 'Analytics'").build());
    }

    String useTransactions = column.getValue("UseTransactions");
    // Empty means Never; accepted values are stored with canonical capitalization, e.g. ALWAYS
    // becomes Always, and anything else is rejected.
    if (StringUtil.isNullOrEmpty(useTransactions) || StringUtil.equalsIgnoreCase(useTransactions, "never")) {
      column.set("UseTransactions", "Never");
    } else if (StringUtil.equalsIgnoreCase(useTransactions, "always")) {
      column.set("UseTransactions", "Always");
    } else if (StringUtil.equalsIgnoreCase(useTransactions, "explicit")) {
      column.set("UseTransactions", "Explicit");
    } else {
      throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("UseTransactions must be 'Never', 'Explicit' or 'Always'").build());
    }

    String durability = column.getValue("TransactionDurability");
    // Same pattern for durability: empty means none, and each accepted value is rewritten to its
    // camel-case form, e.g. PERSISTTOMAJORITY becomes persistToMajority.
    if (StringUtil.isNullOrEmpty(durability) || StringUtil.equalsIgnoreCase(durability, "none")) {
      column.set("TransactionDurability", "none");
    } else if (StringUtil.equalsIgnoreCase(durability, "majority")) {
      column.set("TransactionDurability", "majority");
    } else if (StringUtil.equalsIgnoreCase(durability, "majorityandpersistactive")) {
      column.set("TransactionDurability", "majorityAndPersistActive");
    } else if (StringUtil.equalsIgnoreCase(durability, "persisttomajority")) {
      column.set("TransactionDurability", "persistToMajority");
    } else {
      throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("Invalid TransactionDurability setting").build());
    }

    boolean isCloud = StringUtil.equalsIgnoreCase(column.getValue("ConnectionMode"), "cloud");
    String hostname = column.getValue("Server");

    // For a server list or cloud mode, the active server (if set) takes precedence.
    if ((hostname.contains(",")) || (isCloud)) {
      // Without an _activeServer property, the configured Server is kept.
      hostname = StringUtil.defaultIfNull(connection.getProperty("_activeServer"), hostname);
    }

    if (isCloud) {
      // In cloud mode the active port (if set) overrides the port of the selected service
      String activePort = connection.getProperty("_activePort");
      if (!StringUtil.isNullOrEmpty(activePort)) {
        // Any service other than n1ql reaches the else branch, which after the earlier check can
        // only be analytics.
        if (StringUtil.equalsIgnoreCase(couchbaseService, "n1ql")) {
          column.set("N1QLPort", activePort);
        } else {
          column.set("AnalyticsPort", activePort);
        }
      }
    }

    if (hostname.startsWith("https://")) {
      column.set("UseSSL", "true");
      hostname = hostname.substring(8);
    } else if (hostname.startsWith("http://")) {
      column.set("UseSSL", "false");
      hostname = hostname.substring(7);
    }

    // These three are read from the connection rather than the descriptor because none is in the
    // copied property list.
    String authScheme = connection.getProperty("AuthScheme");
    String sslcert = connection.getProperty("SSLClientCert");
    String sslcerttype = connection.getProperty("SSLClientCertType");

    // Without an AuthScheme these checks are skipped. Each accepted scheme checks its own inputs
    // and blanks the credential entries of the other schemes.
    if (!StringUtil.isNullOrEmpty(authScheme)) {
      authScheme = authScheme.toLowerCase();
      if (authScheme.equals("basic")) {
        String user = column.getValue("user");
        String pass = column.getValue("password");
        if (StringUtil.isNullOrEmpty(user) || StringUtil.isNullOrEmpty(pass)) {
          throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("User and Password required for Basic AuthScheme").build());
        }
        column.set("credentialsfile", "");
        column.set("sslclientcert", "");
      } else if (authScheme.equals("credentialsfile")) {
        String credentialsFile = column.getValue("credentialsfile");
        if (StringUtil.isNullOrEmpty(credentialsFile)) {
          throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("CredentialsFile required for CredentialsFile AuthScheme").build());
        }
        column.set("user", "");
        column.set("password", "");
        column.set("sslclientcert", "");
      } else if (authScheme.startsWith("ssl")) {
        boolean useSsl = StringUtil.toBoolean(column.getValue("UseSSL"), false);
        if (useSsl == false) {
          throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("UseSSL must be true to use SSLCertificate AuthScheme").build());
        }
        if (StringUtil.isNullOrEmpty(sslcert) || StringUtil.isNullOrEmpty(sslcerttype)) {
          throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("SSLClientCert and SSLClientCertType required for SSLCertificate AuthScheme").build());
        }
        column.set("user", "");
        column.set("password", "");
        column.set("credentialsfile", "");
      } else {
        throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("Unknown AuthScheme " + authScheme).build());
      }
    }

    // This runs even without an AuthScheme, so a client certificate alone still requires SSL.
    boolean usingSsl = StringUtil.toBoolean(column.getValue("UseSSL"), false);
    if (!StringUtil.isNullOrEmpty(sslcert) && !usingSsl) {
      throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("You must enable UseSSL if you want to use client certificate authentication").build());
    }

    // check for port inside server address, which is an error
    column.set("Server", hostname);
    // Only a numeric suffix after the first colon is rejected: host1:8091 fails, while a colon
    // followed by non-digit text passes.
    int colon = hostname.indexOf(':');
    if (colon != -1) {
      String port = hostname.substring(colon + 1);
      if (StringUtil.isNumeric(port)) {
        throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("The server option cannot contain a port. Please set a port using the AnalyticsPort, N1QLPort or WebConsolePort option instead.").build());
      }
    }

    String flavorsep = column.getValue("FlavorSeparator");
    String childsep = column.getValue("ChildSeparator");
    // The two separators must differ; equal values are rejected.
    if (flavorsep.equals(childsep)) {
      throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("ChildSeparator and FlavorSeparator must be different").build());
    }

    // If the RowScanDepth < 0, then set the RowScanDepth to the PageSize.
    int rowscandepth = StringUtil.toInt(column.getValue("RowScanDepth"), 100);
    // The defaults are 100 and 1000. A depth above the page size raises PageSize to match, e.g.
    // RowScanDepth 5000 with PageSize 1000 stores PageSize 5000. A depth of 0 leaves PageSize
    // unchanged.
    int pagesize = StringUtil.toInt(column.getValue("PageSize"), 1000);
    if (rowscandepth < 0) {
      rowscandepth = pagesize;
    }
    if ((rowscandepth > pagesize) && (rowscandepth > 0)) {
      column.set("PageSize", "" + rowscandepth);
    }

    String typedetection = column.getValue("TypeDetectionScheme");
    String customDocTypeField = null;
    // Only the text before the first = is lowercased and validated; the rest is kept as written.
    // DocType=kind gives scheme doctype and doctypefield kind, while plain DocType uses the field
    // doctype.
    int equalPosition = typedetection.indexOf("=");
    if (equalPosition == -1) {
      typedetection = typedetection.toLowerCase();
    } else {
      // For doctype, the user can specify a document field to be used to determine the type
      customDocTypeField = typedetection.substring(equalPosition + 1);
      typedetection = typedetection.substring(0, equalPosition).toLowerCase();
    }

    column.set("TypeDetectionScheme", typedetection);
    if (typedetection.equals("doctype")) {
      column.set("doctypefield", (customDocTypeField == null ? "doctype" : customDocTypeField));
    }

    // A field suffix on another scheme, e.g. infer=x, passes this check and is discarded, since
    // doctypefield is set only for doctype.
    if (
        (typedetection.equals("doctype") == false)
        && (typedetection.equals("infer") == false)
        && (typedetection.equals("rowscan") == false)
        && (typedetection.equals("none") == false)) {
      throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("TypeDetectionScheme must be DocType, Infer, RowScan or None").build());
    }

    // A missing TableSupport counts as Full.
    if (!StringUtil.equalsIgnoreCase(StringUtil.defaultIfNull(column.getValue("TableSupport"), "Full"), "full")) {
      // Child aggregates are only ignored with full table support
      column.set("IgnoreChildAggregates", "false");
    }

    // The default is true when unset, which forces FlattenArrays to 0 whatever the user gave.
    boolean ignoreChildAggregates = StringUtil.toBoolean(column.getValue("IgnoreChildAggregates"), true);
    if (ignoreChildAggregates == true) {
      // Ignored child aggregates need no array flattening
      column.set("FlattenArrays", "0");
    }

    // Reset all to false
    column.set("StrictCompareBoolean", "false");
    column.set("StrictCompareDate", "false");
    column.set("StrictCompareNumber", "false");
    column.set("StrictCompareString", "false");

    // StrictComparison is a comma list matched case-insensitively, with empty items skipped:
    // date,,Number enables StrictCompareDate and StrictCompareNumber, while an item such as time
    // is rejected.
    String strictComparison = column.getValue("StrictComparison");
    for (String type : StringUtil.split(strictComparison, ',')) {
      if (type.equals("")) {
        // this is ok - don't do anything
      } else {
        String lowerType = type.toLowerCase();
        if (lowerType.equals("boolean")) {
          column.set("StrictCompareBoolean", "true");
        } else if (lowerType.equals("date")) {
          column.set("StrictCompareDate", "true");
        } else if (lowerType.equals("number")) {
          column.set("StrictCompareNumber", "true");
        } else if (lowerType.equals("string")) {
          column.set("StrictCompareString", "true");
        } else {
          throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(327683).message("Unsupported strict type specification: " + type).build());
        }
      }
    }

    // configure is reached only after every check above has passed, so it receives the normalized
    // descriptor.
    ConfigParser.configure(column, connection);

    return connection;
  }

}

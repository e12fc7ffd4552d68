/*
 * Builds one semicolon-separated "key=value" connection string by starting from a fixed table of
 * default settings, letting settings parsed from the caller's string override them, and then
 * emitting only the settings whose value is non-empty. All keys are lowercased before they are
 * stored, so defaults and caller settings meet under one spelling and an override of "Server"
 * replaces the default stored under "server". The method keeps no state between calls; each call
 * builds and discards its own table.
 */
package JalvaNix;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds only a static builder, so callers use the class without creating an instance.
 */
public class ConnectionStringBuilder {
  
  /**
   * Builds the properly formatted connection string based on the given input.
   * 
   * @throws Exception
   */
  public static String buildConnectionString(String connectionString) throws Exception {

    // Collects the output pairs; its length tells the loop below whether a separator is needed
    // yet.
    StringBuilder builder = new StringBuilder();
    // Defaults are filled in an initializer block of an anonymous Hashtable subclass; every key
    // goes through toLowerCase so it matches the lowercased keys written by the merge loop.
    final Hashtable connectionSettings = new Hashtable() {
      {
        put("AllowJSONParameters".toLowerCase(), "false");
        // Defaults given as empty strings are placeholders: they keep the key known to the table
        // but are never emitted unless the caller supplies a non-empty value.
        put("AnalyticsPort".toLowerCase(), "");
        put("AuthScheme".toLowerCase(), "Basic");
        put("AutoCache".toLowerCase(), "False");
        put("BatchSize".toLowerCase(), "0");
        put("BrowsableSchemas".toLowerCase(), "");
        put("CacheConnection".toLowerCase(), "");
        put("CacheDriver".toLowerCase(), "");
        put("CacheLocation".toLowerCase(), "%APPDATA%\\ExampleVendor\\Couchbase Data Provider");
        put("CacheMetadata".toLowerCase(), "False");
        put("CacheTolerance".toLowerCase(), "600");
        put("ChildSeparator".toLowerCase(), "_");
        put("ConnectionLifeTime".toLowerCase(), "0");
        put("ConnectionMode".toLowerCase(), "Direct");
        put("ConnectOnOpen".toLowerCase(), "False");
        put("CouchbaseService".toLowerCase(), "N1QL");
        put("CreateTableRamQuota".toLowerCase(), "250");
        put("CredentialsFile".toLowerCase(), "");
        put("Dataverse".toLowerCase(), "");
        put("DataverseSeparator".toLowerCase(), ".");
        put("DNSServer".toLowerCase(), "");
        put("ExposeTTL".toLowerCase(), "FALSE");
        put("FirewallPassword".toLowerCase(), "");
        put("FirewallPort".toLowerCase(), "0");
        put("FirewallServer".toLowerCase(), "");
        put("FirewallType".toLowerCase(), "NONE");
        put("FirewallUser".toLowerCase(), "");
        put("FlattenArrays".toLowerCase(), "0");
        put("FlattenObjects".toLowerCase(), "true");
        put("FlavorSeparator".toLowerCase(), ".");
        put("FlexibleSchemas".toLowerCase(), "false");
        put("GenerateSchemaFiles".toLowerCase(), "Never");
        put("IgnoreChildAggregates".toLowerCase(), "false");
        put("InferNumSampleValues".toLowerCase(), "10");
        put("InferSampleSize".toLowerCase(), "100");
        put("InferSimilarityMetric".toLowerCase(), "0.7");
        put("InsertNullValues".toLowerCase(), "true");
        put("Location".toLowerCase(), "%APPDATA%\\ExampleVendor\\Couchbase Data Provider\\Schema");
        put("Logfile".toLowerCase(), "");
        put("LogModules".toLowerCase(), "");
        put("MaxLogFileCount".toLowerCase(), "-1");
        put("MaxLogFileSize".toLowerCase(), "100MB");
        put("MaxRows".toLowerCase(), "-1");
        put("N1QLPort".toLowerCase(), "");
        put("NewChildJoinsMode".toLowerCase(), "False");
        put("NumericStrings".toLowerCase(), "true");
        put("Offline".toLowerCase(), "False");
        put("Other".toLowerCase(), "");
        put("Pagesize".toLowerCase(), "1000");
        put("Password".toLowerCase(), "");
        put("PeriodsSeparator".toLowerCase(), ".");
        put("PoolIdleTimeout".toLowerCase(), "60");
        put("PoolMaxSize".toLowerCase(), "100");
        put("PoolMinSize".toLowerCase(), "1");
        put("PoolWaitTime".toLowerCase(), "60");
        put("ProxyAuthScheme".toLowerCase(), "BASIC");
        put("ProxyAutoDetect".toLowerCase(), "False");
        put("ProxyExceptions".toLowerCase(), "");
        put("ProxyPassword".toLowerCase(), "");
        put("ProxyPort".toLowerCase(), "80");
        put("ProxyServer".toLowerCase(), "");
        put("ProxySSLType".toLowerCase(), "AUTO");
        put("ProxyUser".toLowerCase(), "");
        put("PseudoColumns".toLowerCase(), "");
        put("QueryExecutionTimeout".toLowerCase(), "-1");
        put("QueryPassthrough".toLowerCase(), "false");
        put("Readonly".toLowerCase(), "false");
        put("RowScanDepth".toLowerCase(), "100");
        put("RTK".toLowerCase(), "");
        put("SearchPort".toLowerCase(), "");
        put("Server".toLowerCase(), "");
        put("SSLClientCert".toLowerCase(), "");
        put("SSLClientCertPassword".toLowerCase(), "");
        put("SSLClientCertSubject".toLowerCase(), "*");
        put("SSLClientCertType".toLowerCase(), "USER");
        put("SSLServerCert".toLowerCase(), "");
        put("StrictComparison".toLowerCase(), "");
        put("Tables".toLowerCase(), "");
        put("TableSupport".toLowerCase(), "Full");
        put("Timeout".toLowerCase(), "60");
        put("TransactionDurability".toLowerCase(), "Majority");
        put("TransactionTimeout".toLowerCase(), "");
        put("TypeDetectionScheme".toLowerCase(), "DocType");
        put("UpdateNullValues".toLowerCase(), "true");
        put("UseCollectionsForDDL".toLowerCase(), "false");
        put("UseConnectionPooling".toLowerCase(), "False");
        put("User".toLowerCase(), "");
        put("UserDefinedViews".toLowerCase(), "");
        put("UseSSL".toLowerCase(), "FALSE");
        put("UseTransactions".toLowerCase(), "Never");
        put("ValidateJSONParameters".toLowerCase(), "true");
        put("Verbosity".toLowerCase(), "1");
        put("Views".toLowerCase(), "");
        put("WebConsolePort".toLowerCase(), "");        
      }
    };

    // Parse the string.
    Hashtable parsed = ConfigParser.parseSettings(connectionString);
    // Caller settings overwrite defaults key by key; a key that has no default is simply added, so
    // unknown settings pass through to the output.
    Enumeration en = parsed.keys();
    while(en.hasMoreElements()) {
      String key = (String) en.nextElement();
      String value = (String) parsed.get(key);      
      // Lowercasing here makes overrides case-insensitive; if the parsed table holds two keys
      // differing only in case, the one enumerated last wins.
      connectionSettings.put(key.toLowerCase(), value);
    }
    
    // Output order follows the Hashtable's own key enumeration, not the order of the defaults or
    // of the caller's string.
    Enumeration elems = connectionSettings.keys();
    while(elems.hasMoreElements()) {
      String key = (String) elems.nextElement();
      String value = (String) connectionSettings.get(key);
      // Skipping empty values lets a caller suppress a default: supplying "AuthScheme" with an
      // empty value replaces "Basic" under "authscheme", and the key then drops out of the result.
      if ( null == value || 0 == value.length() ) {
        continue;
      }
      // The separator goes before every pair except the first, so the result has no leading or
      // trailing ";"; for emitted pairs "authscheme=Basic" and "server=db1" it reads
      // "authscheme=Basic;server=db1" in whatever order enumeration yields.
      if (builder.length() > 0) {
        builder.append(";");
      }
      builder.append(key).append("=").append(value);
    }
    
    // If every merged value were empty, the builder would stay empty and "" would be returned.
    return builder.toString();
  }
}

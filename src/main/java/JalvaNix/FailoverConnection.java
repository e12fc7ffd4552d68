/*
 * Wraps the base Driver to add two ways of choosing a server, both driven by connection settings:
 * failover across a comma-separated Server list, and cloud mode, which finds bootstrap nodes
 * through a DNS server and picks a node that offers the needed query service. The constructor
 * never throws; it keeps any setup error in initError, and each public override throws that error
 * before doing any work. getTables, getColumns and executeQuery share one failover loop that
 * switches hosts by rewriting the "_activeServer" setting. activeIndex moves only after a retry on
 * another server succeeds.
 */
package JalvaNix;

import java.util.ArrayList;

public class FailoverConnection
extends Driver {

 /**
  * Same object handed to the superclass constructor; the "_activeServer", "_activePort" and
  * "_serverSupportsPretty" properties written on it are how this class steers which host is used.
  */
 private ConnectionInfo settings;

 /**
  * True when CouchbaseService equals "Analytics" ignoring case; selects analytics ports over N1QL
  * ports and turns on backslash escapes when binding parameters.
  */
 private boolean analyticsMode;

 private boolean allowJsonParameters;

 private boolean validateJsonParameters;

 /**
  * True when Server contains a comma; when false, servers stays null and every error passes
  * through unchanged.
  */
 private boolean multipleServers;

 private String[] servers;

 /**
  * Index of the server that last succeeded; tryIndex is the one being tried and equals activeIndex
  * outside a failover loop.
  */
 private int activeIndex;

 private int tryIndex;

 /**
  * Message of the last retryable validation failure, written by checkConnection and read into the
  * failover error summary.
  */
 private String connectionTestError;

 private Exception initError;

 public FailoverConnection (ConnectionInfo connectionProperties, ConnectionSupport driver) {
  super(connectionProperties, driver);

  this.settings = connectionProperties;
  this.initError = null;

  // A missing Server becomes "", so contains and split below never see null.
  String server = StringUtil.defaultIfNull(this.settings.getProperty("Server"), "");

  try {
   this.allowJsonParameters = StringUtil.toBoolean(this.settings.getProperty("AllowJSONParameters"), false);
   this.validateJsonParameters = StringUtil.toBoolean(this.settings.getProperty("ValidateJSONParameters"), false);;

   this.analyticsMode = StringUtil.equalsIgnoreCase(this.settings.getProperty("CouchbaseService"), "Analytics");
   boolean cloudMode = StringUtil.equalsIgnoreCase(this.settings.getProperty("ConnectionMode"), "cloud");

   // Look for a [ ',' ] in the server host.
   this.multipleServers = server.contains(",");

   // Cloud mode with a list is rejected: initError is set and servers stays null.
   if (cloudMode && this.multipleServers) {
    this.initError = new PrefixedException("Couchbase", "Multiple servers cannot be used with Cloud connections");
   }
   // Failover mode: If the host string is a [ ',' ]-delimited list, the first is used as the destination host,
   // and the rest are stored to be used in sequence if the current host becomes unavailable.
   else if (this.multipleServers) {
    // For "a,b,c", servers is [a,b,c] and "a" is the first target.
    this.servers = StringUtil.split(server, ',');

    this.activeIndex = 0;
    this.tryIndex = 0;
    // connectionProperties is the same object as settings, so this sets the shared host.
    connectionProperties.setProperty("_activeServer", this.servers[0]);
   }
   else if (cloudMode) {
    try {
     // A single cloud host is resolved now; on success connectToCloud has set "_activeServer" and
     // "_activePort".
     this.connectToCloud(server);
    }
    catch (Exception x) {
     this.initError = new PrefixedException("Couchbase", "Failed to get cloud connection: " + StringUtil.getMessage(x), x);
    }
   }
  }
  catch (Exception x) {
   // Anything thrown while reading settings is kept, not thrown, so construction always completes.
   this.initError = x;
  }

  // The stored error is logged once here at level 1, only when a logger is configured.
  if (this.initError != null) {
   Logger logger = this.settings.getLogger();
   if (logger != null)
    logger.logException(1, LogCategory.CONNECTION, this.initError);
  }
 }

 /**
  * Strips the scheme, resolves bootstrap nodes through DNSServer, then tries each node in order
  * until one reports a node with a usable port for the chosen service.
  */
 private void connectToCloud (String host)
  throws Exception {

  // Determine protocol from host name or options field.
  boolean useSsl = StringUtil.toBoolean(this.settings.getProperty("UseSSL"), false);

  // Strip off http:// prefix, if present.
  if (host.startsWith("https://")) {
   host = host.substring(8);
   useSsl = true;
  }
  else if (host.startsWith("http://")) {
   host = host.substring(7);
  }

  // Get DNS Server.
  String dnsServer = this.settings.getProperty("DNSServer");
  if (StringUtil.isNullOrEmpty(dnsServer))
   throw ErrorWrapper.create(
    new ErrorDetails.ErrorDetailsBuilder()
    .category(ErrorCategory.TCP)
    .message("A DNSServer must be provided when making a Cloud connection")
    .code(327683)
    .build());

  ArrayList<String> serviceHosts = null;
  try {
   // Resolution failures are rethrown with the TCP category.
   serviceHosts = NodeDiscovery.resolveNodes(this.settings.getLogger(), host, useSsl, dnsServer);
  }
  catch (Exception x) {
   throw ErrorWrapper.wrap(x, ErrorCategory.TCP);
  }

  if (serviceHosts.size() == 0)
   throw ErrorWrapper.create(
    new ErrorDetails.ErrorDetailsBuilder()
    .category(ErrorCategory.TCP)
    .message("Could not find any cloud nodes. Please check your Server setting.")
    .code(327683)
    .build());

  String nodeHost = null;
  String nodePort = null;

  String bucketName = this.settings.getBucketName();
  Logger logger = this.settings.getLogger();
  Exception firstException = null;
  for (String serviceHost : serviceHosts) {
   ClusterConnection clusterConnection = null;
   if (logger != null)
    logger.log(2, LogCategory.CONNECTION, "Resolving services from bootstrap node {0}", serviceHost);

   // Each entry is split on ':' into host and port; a non-numeric port becomes -1.
   String[] parts = StringUtil.split(serviceHost, ':');

   try {
    clusterConnection = new ClusterConnection(bucketName, logger);
    clusterConnection.connect(parts[0], StringUtil.toInt(parts[1], -1), useSsl, this.settings);
    // A successful connect clears errors from earlier nodes, so the reported error comes from the
    // latest node that got this far.
    firstException = null;

    clusterConnection.authenticate(this.settings);

    String[] targetEndpoint = this.selectEndpoint(clusterConnection.getClusterNodes(), useSsl);
    clusterConnection.close();

    if (targetEndpoint != null) {
     nodeHost = targetEndpoint[0];
     nodePort = targetEndpoint[1];
     break;
    }
    else {
     // No matching port on this cluster: keep the error but go on to the next bootstrap node.
     firstException = new PrefixedException("Couchbase", "Could not find any nodes configured for " + (this.analyticsMode ? "Analytics" : "N1QL"));
    }
   }
   catch (Exception x) {
    if (logger != null)
     logger.logException(1, LogCategory.CONNECTION, x);

    // A thrown error is recorded only if none is held yet.
    if (firstException == null)
     firstException = x;
   }
   finally {
    if (clusterConnection != null)
     clusterConnection.close();
   }
  }

  if (! StringUtil.isNullOrEmpty(nodeHost)) {
   String protocol = useSsl ? "https://" : "http://";
   if (logger != null)
    logger.log(2, LogCategory.CONNECTION, "Selected active server {0}{1}:{2}", protocol, nodeHost, nodePort);

   this.settings.setProperty("_activeServer", protocol + nodeHost);
   this.settings.setProperty("_activePort", nodePort);
  }
  else if (firstException != null) {
   throw firstException;
  }
  else {
   throw ErrorWrapper.create(
    new ErrorDetails.ErrorDetailsBuilder()
    .category(ErrorCategory.TCP)
    .message("Could not retrieve cloud connection information for unknown reason.")
    .build());
  }
 }

 /**
  * Returns {host, port} for the first node in list order whose port for the chosen service and SSL
  * mode is non-empty, or null if none has one.
  */
 private String[] selectEndpoint (ArrayList<ClusterNode> nodes, boolean useSsl) {
  String endpoint = null;
  for (ClusterNode node : nodes) {
   if (this.analyticsMode) {
    if (useSsl)
     endpoint = node.analyticsSslPort;
    else
     endpoint = node.analyticsPort;
   }
   else {
    if (useSsl)
     endpoint = node.n1qlSslPort;
    else
     endpoint = node.n1qlPort;
   }

   if (! StringUtil.isNullOrEmpty(endpoint))
    return new String[] { node.host, endpoint };
  }

  return null;
 }

 /**
  * Decides by message text alone, each pattern matched with contains, equals or startsWith; e.g.
  * "HTTP protocol error. 504 ..." is retryable but "HTTP protocol error. 503 ..." is not.
  */
 private boolean isRetryableError (Exception ex) {
  String exMessage = StringUtil.getMessage(ex);
  if (exMessage.contains("Timeout."))
   return true;

  if (exMessage.contains("Connection refused"))
   return true;

  if (exMessage.contains("Invalid JSON markup"))
   return true;

  if (exMessage.equals("Action impossible while not connected."))
   return true;

  if (exMessage.startsWith("System error: Connection timed out"))
   return true;

  if (exMessage.startsWith("System error: Connection reset"))
   return true;

  if (exMessage.startsWith("HTTP protocol error. 504"))
   return true;

  if (exMessage.startsWith("HTTP protocol error. 502"))
   return true;

  if (exMessage.startsWith("HTTP protocol error. 418"))
   return true;

  return false;
 }

 /**
  * Returns false for a retryable validation error after saving its message; any other validation
  * error is rethrown as is.
  */
 private boolean checkConnection ()
  throws Exception {
  try {
   super.validateConnection();
  }
  catch (Exception x) {
   // On failure the host is pointed back at the last good server; the caller sets the next
   // candidate before its next test.
   this.settings.setProperty("_activeServer", this.servers[this.activeIndex]);
   if (! this.isRetryableError(x))
    throw x;

   this.connectionTestError = StringUtil.getMessage(x);
   return false;
  }

  return true;
 }

 private void advanceServer ()
  throws Exception {
  // Starts at the server after the active one, wrapping: with 3 servers and activeIndex 2,
  // tryIndex becomes 0.
  this.tryIndex = (this.activeIndex + 1) % this.servers.length;
  // Empties this setting before another server is tried.
  this.settings.setProperty("_serverSupportsPretty", "");
 }

 /**
  * Restores the last good host and prefixes the message with the server just tried, which on a
  * first failure is the active one.
  */
 private Exception wrapServerError (Exception inner) {
  this.settings.setProperty("_activeServer", this.servers[this.activeIndex]);
  return new Exception(
    "When connected to server " + this.servers[this.tryIndex] + ": "
   + StringUtil.getMessage(inner), inner);
 }

 /**
  * Gets the tables, switching to the next configured server when a retryable error occurs.
  */
 @Override
 public TableInfo[] getTables (String catalogName, String schemaPattern,
                               String tableNamePattern, String[] types)
  throws Exception {
  if (this.initError != null)
   throw this.initError;

  try {
   return super.getTables(catalogName, schemaPattern, tableNamePattern, types);
  }
  catch (Exception x) {
   // With one server the original exception is rethrown unchanged.
   if (! this.multipleServers)
    throw x;

   if (! this.isRetryableError(x))
    throw this.wrapServerError(x);

   // The summary starts with the active server's failure, one "server: message" per line.
   StringBuilder errorOutput = new StringBuilder();
   errorOutput.append("\n").append(this.servers[this.tryIndex]).append(": ")
              .append(StringUtil.getMessage(x));

   this.advanceServer();
   // Stops on returning to activeIndex, so each other server is tried once: with [a,b,c] and
   // active a, it tries b then c.
   while (this.tryIndex != this.activeIndex) {
    this.settings.setProperty("_activeServer", this.servers[this.tryIndex]);

    // A failed test is noted and skipped; a non-retryable test error leaves the loop straight from
    // checkConnection.
    if (this.checkConnection()) {
     try {
      TableInfo[] result = super.getTables(catalogName, schemaPattern, tableNamePattern, types);
      // The active server changes only after a retry succeeds.
      this.activeIndex = this.tryIndex;
      return result;
     }
     catch (Exception y) {
      if (! this.isRetryableError(y))
       throw this.wrapServerError(y);

      errorOutput.append("\n").append(this.servers[this.tryIndex]).append(": ")
                 .append(StringUtil.getMessage(y));
     }
    }
    else {
     errorOutput.append("\n").append(this.servers[this.tryIndex]).append(": ")
                .append("In connection test: ").append(this.connectionTestError);
    }
    this.tryIndex = (this.tryIndex + 1) % this.servers.length;
   }
   // All servers failed, so the host goes back to the last good one.
   this.settings.setProperty("_activeServer", this.servers[this.activeIndex]);

   // The original error is wrapped with the METADATA category and the per-server summary.
   throw ErrorWrapper.wrap(
    x,
    new ErrorDetails(
     ErrorCategory.METADATA,
     0,
     "Could not get tables, all servers failed: " + errorOutput.toString()));
  }
 }

 /**
  * Gets the columns, switching to the next configured server when a retryable error occurs.
  */
 @Override
 public Argument[] getColumns (String catalog, String schemaPattern,
                             String tableNamePattern, String columnNamePattern)
  throws Exception {
  if (this.initError != null)
   throw this.initError;

  try {
   return super.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
  }
  catch (Exception x) {
   // Same failover loop as getTables, applied to column lookup.
   if (! this.multipleServers)
    throw x;

   if (! this.isRetryableError(x))
    throw this.wrapServerError(x);

   StringBuilder errorOutput = new StringBuilder();
   errorOutput.append("\n").append(this.servers[this.tryIndex]).append(": ")
              .append(StringUtil.getMessage(x));

   this.advanceServer();
   while (this.tryIndex != this.activeIndex) {
    this.settings.setProperty("_activeServer", this.servers[this.tryIndex]);

    if (this.checkConnection()) {
     try {
      Argument[] result = super.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
      this.activeIndex = this.tryIndex;
      return result;
     }
     catch (Exception y) {
      if (! this.isRetryableError(y))
       throw this.wrapServerError(y);

      errorOutput.append("\n").append(this.servers[this.tryIndex]).append(": ")
                 .append(StringUtil.getMessage(y));
     }
    }
    else {
     errorOutput.append("\n").append(this.servers[this.tryIndex]).append(": ")
                .append("In connection test: ").append(this.connectionTestError);
    }
    // Next candidate, wrapping at the end of the list.
    this.tryIndex = (this.tryIndex + 1) % this.servers.length;
   }
   this.settings.setProperty("_activeServer", this.servers[this.activeIndex]);

   // Same summary wrapping as getTables, also with the METADATA category.
   throw ErrorWrapper.wrap(
    x,
    new ErrorDetails(
     ErrorCategory.METADATA,
     0,
     "Could not get columns, all servers failed: " + errorOutput.toString()));
  }
 }

 @Override
 public ResultSource executeQuery (QueryStatement query, ParameterList parameters, int rowLimit)
  throws Exception {
  if (this.initError != null)
   throw this.initError;

  // Bind the parameters into the query text.
  StatementContext originalContext = query.getContext();
  // Binding happens once before failover, so every retry runs the same bound text.
  if (query.hasParameters()) {
   String formatted = originalContext.getSql().getSql();
   SqlParamBinder binder = new SqlParamBinder(formatted, parameters);
   // AllowJSONParameters and ValidateJSONParameters set how the binder treats parameter values.
   binder.setRawValues(this.allowJsonParameters);
   binder.setValidateJson(this.validateJsonParameters);
   binder.setBackslashEscapes(this.analyticsMode);
   formatted = binder.bind();

   PairedValue updatedSource =
    new PairedValue(new InputReader(formatted), null);

   // Replaces the query's context with the bound text marked unparsed, keeping mode, options and
   // hints; the query object stays changed after this call.
   query.setContext(
    new StatementContext(
     new SqlStatement(formatted, updatedSource, ParseMode.UNPARSED),
     originalContext.getMode(),
     originalContext.getOptions(),
     originalContext.getHints()));
  }

  // Execute the query with multi server failover.
  try {
   return super.executeQuery(query, parameters, rowLimit);
  }
  catch (Exception x) {
   if (! this.multipleServers)
    throw x;

   if (! this.isRetryableError(x))
    throw this.wrapServerError(x);

   StringBuilder errorOutput = new StringBuilder();
   errorOutput.append("\n").append(this.servers[this.tryIndex]).append(": ")
              .append(StringUtil.getMessage(x));

   this.advanceServer();
   while (this.tryIndex != this.activeIndex) {
    this.settings.setProperty("_activeServer", this.servers[this.tryIndex]);

    if (this.checkConnection()) {
     try {
      ResultSource result = super.executeQuery(query, parameters, rowLimit);
      this.activeIndex = this.tryIndex;
      return result;
     }
     catch (Exception y) {
      if (! this.isRetryableError(y))
       throw this.wrapServerError(y);

      errorOutput.append("\n").append(this.servers[this.tryIndex]).append(": ")
                 .append(StringUtil.getMessage(y));
     }
    }
    else {
     errorOutput.append("\n").append(this.servers[this.tryIndex]).append(": ")
                .append("In connection test: ").append(this.connectionTestError);
    }
    this.tryIndex = (this.tryIndex + 1) % this.servers.length;
   }
   this.settings.setProperty("_activeServer", this.servers[this.activeIndex]);

   // Unlike the metadata calls, a query failure is reported with the DATA_SOURCE category.
   throw ErrorWrapper.wrap(
    x,
    new ErrorDetails(
     ErrorCategory.DATA_SOURCE,
     0,
     "Could not execute query, all servers failed: " + errorOutput.toString()));
  }
 }

 @Override
 public void validateConnection ()
  throws Exception {
  if (this.initError != null)
   throw this.initError;

  // Validation itself has no failover; it checks only the current host.
  super.validateConnection();
 }

}

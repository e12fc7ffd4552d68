/*
 * Holds one service's configuration path, session, HTTP transport and request handler, and builds
 * outgoing requests from them. The constructor reads the configuration properties and writes
 * several process-wide static settings, so a later connection can overwrite values set by an
 * earlier one. sendRequest re-reads the properties on each call to apply proxy and SSL options.
 * applyParameters loads caller values into a request's input item. The static cache, registry,
 * parameter-set and result-column collections are shared by every instance.
 */
package JalvaNix;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ServiceConnection
{
 public static boolean useNativeCaller = false;
 public static String dataPrefix="";
 public static String dataSuffix="";
 public static String dataTypeName="";
 public static String errorMessage="";
 public static String fileName="";
 public static String groupName="";
 public static String hostName="";
 public static String instanceName="";
 public static String jobName="";
 
 public static boolean parseQueryStringForPost = true;
 
 private static Set openSessions = null;

 private File [] tempFiles = null;
 public static String platform = "Java";
 private String configPath = null;
 private String serviceName = null;

 private HttpTransport transport = null;
 private ConnectionSession session = null;
 private String serialNumber = "INVALID_UNDEFINED_SNO";
 private int errorCode = 0;
 private RequestHandler handler = null;

 private static Hashtable cache = new Hashtable();
 private static Vector registry = new Vector();
 private static Vector paramSets = new Vector();
 private static Vector resultColumns = new Vector();


 public ServiceConnection (String configPath, String serviceName) throws PrefixedException
 {
  // A null config path is stored as an empty string, so getConfigPath and the property lookups
  // never see null.
  if (configPath == null)
  {
   this.configPath = "";
  }
  else
  {
   this.configPath = configPath;
  }
  this.serviceName = serviceName;
  ConnectionProperties properties = new ConnectionProperties(this.configPath);
  session = new ConnectionSession(this);
  transport = new HttpTransport(session);
  handler = new DefaultRequestHandler(null, transport);
  
  // Each setting prefers the properties file and falls back to StatementSupport.normalize of the
  // key when the property is absent. useNativeCaller is reassigned by every construction.
  useNativeCaller = "true".equalsIgnoreCase(StringUtil.defaultIfNull(properties.get("use_native_java_caller"), StatementSupport.normalize("use_native_java_caller")));
  

  
  String tempValue =  StringUtil.defaultIfNull(properties.get("platform"),  StatementSupport.normalize("platform"));
  if (tempValue != null)
  {
   // The google_app_engine platform forces the native caller regardless of the setting above.
   if (tempValue.equalsIgnoreCase("google_app_engine")) 
   {
    useNativeCaller = true;
   }
   platform = tempValue;
  }
  
  String managedSec =  StringUtil.defaultIfNull(properties.get("use_managed_security_api"),  StatementSupport.normalize("use_managed_security_api"));
  if (!StringUtil.isNullOrEmpty(managedSec))
  {
   // The value is written into a SecurityConfig and read back; if it does not read back as true,
   // mode 1 is set.
   SecurityConfig driverConfig  = new SecurityConfig();
   driverConfig.configure("UseManagedSecurityAPI=" + managedSec);
   String argValue = driverConfig.configure("UseManagedSecurityAPI");
   if (!StringUtil.toBoolean(argValue, false))
   {
    driverConfig.setMode(1);
   }
  }
  String parseQueryStringForPostStr =  StringUtil.defaultIfNull(properties.get("parse_querystring_for_post_request"),  StatementSupport.normalize("parse_querystring_for_post_request"));
  // The static flag keeps its current value unless the property or its fallback is non-empty.
  if (!StringUtil.isNullOrEmpty(parseQueryStringForPostStr))
  {
   parseQueryStringForPost = StringUtil.toBoolean(parseQueryStringForPostStr, true);
  }
 }


 public RequestHandler getHandler ()
 {
  return handler;
 }


 public String getConfigPath ()
 {
  return configPath;
 }


 public HttpTransport getTransport ()
 {
  return transport;
 }


 public ConnectionSession getSession ()
 {
  return session;
 }


 /**
  * Builds the request and applies the schema-driven method and user agent when a call context with
  * a schema is active and wait is not 8. It then copies proxy and SSL properties onto the request
  * options and wraps the request in a BusCall.
  */
 public RequestContext sendRequest (RequestParameters p, OutputStream fileData, OutputStream xmlDoc, RequestListener requestListener, int wait)
 {
  File myFile = null;
  ODataRequest req = new ODataRequest(this, p, fileData, xmlDoc, requestListener, wait);


  HttpCallContext callContext = ContextProvider.current();
  if (callContext != null && callContext.getSchema() != null && wait != 8)
  {
   addMetaInfo(req);
   String method = callContext.getSchema().getHttpMethod().toLowerCase();
   String overrideMethod = callContext.getSchema().getHeader("X-HTTP-Method");
   // The schema's method is used unless it is POST with an X-HTTP-Method header, in which case the
   // header wins. POST with MERGE becomes merge, while GET with the header stays get.
   if (!(method.equalsIgnoreCase("post") && overrideMethod != null))
   {
    req.getData().overwriteValue("data:httpmethod", method.toLowerCase());
   }
   else
   {
    req.getData().overwriteValue("data:httpmethod", overrideMethod.toLowerCase());
   }
   String userAgent = callContext.getSchema().getHeader("User-Agent");
   if (userAgent != null)
   {
    req.getData().overwriteValue("data:useragent", userAgent.toLowerCase());
   }
  }
  req.options.serviceName = serviceName;
  // Properties are re-read for each request, and each proxy or SSL option is set only when
  // present, leaving the request's default otherwise.
  ConnectionProperties properties = new ConnectionProperties(this.configPath);
  String proxyHost = properties.get("proxy_server");
  if (proxyHost != null)
  {
   req.options.proxyServer = proxyHost;
  }
  String proxyPort = properties.get("proxy_port");
  if (proxyPort != null)
  {
   req.options.proxyPort = proxyPort;
  }
  String proxyUser = properties.get("proxy_user");
  if (proxyUser != null)
  {
   req.options.proxyUser = proxyUser;
  }
  String proxyPass = properties.get("proxy_password");
  if (proxyPass != null)
  {
   req.options.proxyPassword = proxyPass;
  }
  String useProxySSL = properties.get("proxy_ssl");
  if (useProxySSL != null)
  {
   req.options.proxySsl = useProxySSL;
  }
  String proxyAuth = properties.get("proxy_authscheme");
  if (proxyAuth != null)
  {
   req.options.proxyAuthScheme = proxyAuth;
  }
  String autoProxy = properties.get("proxy_auto");
  if (autoProxy != null)
  {
   req.options.proxyAuto = autoProxy;
  }
  String sslEnabledProtocols = properties.get("ssl_enabled_protocols");
  if (sslEnabledProtocols != null)
  {
   req.options.sslEnabledProtocols = XmlEscaper.splitProtocols(sslEnabledProtocols);
  }
  req.options.configPath = this.configPath;
  req.options.serialNumber = this.serialNumber;
  return new BusCall(req);
 }


 private static void addMetaInfo (ODataRequest req)
 {
  String uri = XmlEscaper.encodeUri(req.getUri());
  req.getItem("_meta").overwriteValue("rss:link", XmlEscaper.baseUri() + "?@html");
  req.options.requestUri = uri;
 }


 /**
  * Replaces the request's _input values with the map's entries, then ends input and adds meta
  * info. Names that XmlEscaper.lookupName does not recognize are converted to identifiers. Strings
  * become single values, each list element is added under name#, streams are registered as
  * stream:name, and other value types are skipped. A null map just clears the input.
  */
 public static void applyParameters (ODataRequest req, Map paramHash) throws PrefixedException
 {
  AttributeItem inputSet = req.getItem("_input");
  inputSet.clearValues("*");
  if (paramHash != null)
  {
   for (Enumeration e = Collections.enumeration(paramHash.keySet()); e.hasMoreElements();)
   {
    String tempName = (String) e.nextElement();
    Object ps = ConcurrentUtil.mapGet(paramHash, tempName);
    String name = tempName;
    if (XmlEscaper.lookupName(tempName) == null)
    {
     name = StringUtil.toIdentifier(tempName);
    }
    if (ps instanceof String)
    {
     inputSet.putValue(name, (String) ps);
    }
    else if (ps instanceof List)
    {
     List valueList = (List) ps;
     for (Object aValueList : valueList)
     {
      // List elements are cast to String, so a non-string element throws ClassCastException.
      inputSet.putValue(name + "#", (String) aValueList);
     }

    }
    else if (ps instanceof InputStream)
    {
     req.setInputStream("stream:" + name, (InputStream) ps);
    }
    else if (ps instanceof OutputStream)
    {
     req.setOutputStream("stream:" + name, (OutputStream) ps);
    }


   }
  }
  req.endInput();
  addMetaInfo(req);
 }


 /**
  * A second call finds session null and only clears the fields again.
  */
 public void release ()
 {
  if (session != null)
  {
   session.close();
  }
  session = null;
  transport = null;
 }


 @Override
 public void finalize () throws Throwable
 {
  // Finalization releases the session if the caller did not.
  release();
  super.finalize();
 }


 public static Hashtable getCache ()
 {
  return cache;
 }


 
 
 /**
  * Matches by exact runtime class, not instanceof, and the loop does not stop early, so the last
  * matching index is returned; -1 means no match.
  */
 public static int indexOfRegistered (SchemaSource tc)
 {
  int result = -1;
  for (int i = 0; i < registry.size(); i++)
  {
   SchemaSource t = (SchemaSource) registry.get(i);
   if (tc.getClass() == t.getClass())
   {
    result = i;
   }
  }
  return result;
 }


 /**
  * An index of -1 returns null, while any other index past the end, or one holding null, returns
  * an empty array.
  */
 public static ColumnDescriptor [] getParamSet (int paramSetIndex)
 {
  ColumnDescriptor ps [] = null;
  if (paramSetIndex != -1)
  {
   ps = paramSetIndex < paramSets.size() ? (ColumnDescriptor[]) paramSets.get(paramSetIndex) : null;
   if (ps == null)
   {
    ps = new ColumnDescriptor[0];
   }
  }
  return ps;
 }


 /**
  * Grows the shared list with null slots as needed. With size 2 and index 4 it becomes size 5,
  * slots 2 and 3 stay null, and slot 4 gets the source.
  */
 public static void setResultColumn (ColumnDescriptor source, int index)
 {
 if (resultColumns.size() <= index)
 {
  resultColumns.setSize(index + 1);
 }
 resultColumns.set(index, source);
 
 }


}

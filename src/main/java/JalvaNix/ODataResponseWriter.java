/*
 * Base class for OData response writers. write resolves the protocol version, sets response
 * headers and picks the resource definition, after which subclasses build text in the shared body
 * buffer and flushBody sends it to a stream. Errors go through writeError, which raises the HTTP
 * status when needed, and then writeErrorBody, which renders JSON or XML to suit the version. The
 * property helpers render typed JSON values and use formatDateTime for dates. resolveVersion must
 * run before the namespace, error-layout or date helpers, because they all read odataVersion.
 */
package JalvaNix;

import java.io.OutputStream;

abstract class ODataResponseWriter implements ResponseWriter
{
    /**
     * Fixed EDM and short type names, assigned once in the static initializer.
     */
    protected static String edmString;
    protected static String edmDateTime;
    protected static String edmInt32;
    protected static String edmBoolean;
    protected static String edmDouble;
    protected static String edmDecimal;
    protected static String edmBinary;
    protected static String edmGuid;
    protected static String typeString;
    protected static String typeDateTimeOffset;
    protected static String typeDate;
    protected static String typeInt32;
    protected static String typeBoolean;
    protected static String typeDouble;
    protected static String typeDecimal;
    protected static String typeBinary;
    protected static String typeGuid;
    /**
     * Indentation levels of 2, 4, 6, 8 and 10 spaces, each built from the previous level.
     */
    protected static String indent;
    protected static String indent2;
    protected static String indent3;
    protected static String indent4;
    protected static String indent5;
    /**
     * When null, flushBody falls back to the request's own outputStream.
     */
    public OutputStream output;
    /**
     * Starts at 4.0 and is overwritten by resolveVersion. It may keep a fractional value such as
     * 3.5 even though versionString is rounded down.
     */
    protected double odataVersion;
    /**
     * Empty until resolveVersion sets it to one of "4.0", "3.0", "2.0" or "1.0".
     */
    protected String versionString;
    /**
     * Holds pending output and is emptied by flushBody after each write attempt that does not
     * throw.
     */
    protected StringBuffer body;
    protected boolean enabled;
    protected boolean serverErrors;
    protected String containerName;
    protected String title;
    protected ResourceDefinition resource;
    /**
     * Default pattern, replaced for this instance whenever a request carries a non-empty
     * odata:datetimeformat attribute.
     */
    private String dateTimeFormat;
    
    public ODataResponseWriter() {
        this.output = null;
        this.odataVersion = 4.0;
        this.versionString = "";
        this.body = new StringBuffer();
        this.enabled = false;
        this.serverErrors = false;
        this.containerName = "AcmeDB";
        this.title = "";
        this.resource = null;
        this.dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.ffffzzz";
    }
    
    @Override
    public void write(final ODataRequest request) throws PrefixedException {
        // The version is resolved first because the header choice below and every later helper
        // depend on it.
        this.resolveVersion(request);
        final AttributeItem context = request.getAttributes();
        // A missing or empty attribute leaves the current format in place, including one set by an
        // earlier request on this instance.
        if (!StringUtil.isNullOrEmpty(context.findValue("odata:datetimeformat", true))) {
            this.dateTimeFormat = context.findValue("odata:datetimeformat", true);
        }
        // Response headers are set only when the request carries an _httpheaders item.
        if (request.getItem("_httpheaders") != null) {
            if (request.hasFlag(7)) {
                // The free-license branch is taken when the attribute reads as true, with true
                // passed as the fallback for toBoolean.
                if (StringUtil.toBoolean(context.findValue("odata:isfreelicense", true), true)) {
                    request.getItem("_httpheaders").putValue("X-Powered-By", "Acme Gateway - Free License");
                }
                else {
                    final String appName = context.findValue("odata:appname", true);
                    // A case-insensitive match on the fixed gateway name yields the fixed product
                    // header, and any other app name is sent verbatim.
                    if (StringUtil.equalsIgnoreCase("AcmeGateway", appName)) {
                        request.getItem("_httpheaders").putValue("X-Powered-By", "Acme Gateway");
                    }
                    else {
                        request.getItem("_httpheaders").putValue("X-Powered-By", appName);
                    }
                }
            }
            request.getItem("_httpheaders").putValue("Content-Type", this.contentType(request));
            request.getItem("_httpheaders").putValue("X-DateTime-Format", this.dateTimeFormat);
            // Version 4.0 uses the OData-Version header and versions 1.0 to 3.0 use
            // DataServiceVersion; both values get a trailing ';'. Example: versionString "3.0"
            // sends DataServiceVersion: 3.0;.
            if (StringUtil.isNullOrEmpty(this.versionString) || this.versionString.equals("4.0")) {
                request.getItem("_httpheaders").putValue("OData-Version", this.versionString + ";");
            }
            else {
                request.getItem("_httpheaders").putValue("DataServiceVersion", this.versionString + ";");
            }
        }
        // Title and container name fall back to their current values when the attribute is absent.
        this.title = StringUtil.defaultIfNull(context.getValue("odata:title"), this.title);
        this.containerName = StringUtil.defaultIfNull(context.getValue("odata:container"), this.containerName);
        // The top scope frame supplies the resource; with no frames, the resource is looked up by
        // _opname. If neither applies, the previous resource stays.
        if (request.scope.frames.size() > 0) {
            final ResourceFrame rf = (ResourceFrame)request.scope.frames.peek();
            if (rf != null) {
                this.resource = rf.getResource();
            }
        }
        else {
            final String op = context.findValue("_opname", false);
            if (op != null) {
                this.resource = (ResourceDefinition)request.scope.resources.get(op);
            }
        }
    }
    
    /**
     * Sends an error response: it sets the HTTP status, then writes the error body.
     */
    public void writeError(final ODataRequest request, final PrefixedException pe) throws PrefixedException {
        final HttpCallContext context = ContextProvider.current();
        if (context != null) {
            try {
                // An error status already set (400 or above) is kept; otherwise error:statusCode
                // is used, falling back to 500 when serverErrors is set and to 400 otherwise.
                if (context.getResponse().getStatus() < 400) {
                    final int defaultErrorCode = this.serverErrors ? 500 : 400;
                    final int errCode = StringUtil.toInt(request.getAttributes().getValue("error:statusCode"), defaultErrorCode);
                    context.getResponse().setStatus(errCode);
                }
            }
            catch (Exception ex) {}
        }
        this.writeErrorBody(request, pe);
    }
    
    /**
     * The base returns false, so output is Atom/XML unless a subclass reports JSON.
     */
    protected boolean isJsonFormat() {
        return false;
    }
    
    /**
     * The value sent as Content-Type by write: JSON when isJsonFormat is true, Atom XML otherwise,
     * both UTF-8.
     */
    protected String contentType(final ODataRequest request) throws PrefixedException {
        return this.isJsonFormat() ? "application/json;charset=utf-8" : "application/atom+xml;charset=utf-8";
    }
    
    /**
     * Versions up to and including 3.0 use the older data-services namespaces and later ones the
     * OASIS namespaces; dataNamespace and schemeNamespace follow the same 3.0 cut-off.
     */
    protected String metadataNamespace() {
        return (this.odataVersion <= 3.0) ? "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata" : "http://docs.oasis-open.org/odata/ns/metadata";
    }
    
    protected String dataNamespace() {
        return (this.odataVersion <= 3.0) ? "http://schemas.microsoft.com/ado/2007/08/dataservices" : "http://docs.oasis-open.org/odata/ns/data";
    }
    
    protected String schemeNamespace() {
        return (this.odataVersion <= 3.0) ? "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme" : "http://docs.oasis-open.org/odata/ns/scheme";
    }
    
    /**
     * The element name for operations follows the same cut-off: FunctionImport up to 3.0,
     * ActionImport above.
     */
    protected String actionImportName() {
        return (this.odataVersion <= 3.0) ? "FunctionImport" : "ActionImport";
    }
    
    protected String getDateTimeFormat() {
        return this.dateTimeFormat;
    }
    
    /**
     * Writes the whole body to this.output, or to request.outputStream when output is null. With
     * neither stream set, the body is dropped.
     */
    protected void flushBody(final ODataRequest request) throws PrefixedException {
        try {
            OutputStream stream = this.output;
            final byte[] buffer = StringUtil.getBytes(this.body.toString());
            if (stream == null && request.outputStream != null) {
                stream = request.outputStream;
            }
            if (stream != null) {
                // An empty body is not written, but the stream is still flushed.
                if (buffer != null && buffer.length > 0) {
                    stream.write(buffer);
                }
                stream.flush();
            }
            // Clearing only after writing means that when the write throws, the text stays in the
            // body while the error is rethrown as a PrefixedException.
            this.body.setLength(0);
        }
        catch (Exception ex) {
            throw new PrefixedException("rsb:ds_response", "Unable to write an ATOM feed to the response stream.The write failed because of the following error." + StringUtil.getMessage(ex));
        }
    }
    
    /**
     * Builds and flushes the error payload; any exception raised inside, including from flushBody,
     * is caught and goes no further.
     */
    protected void writeErrorBody(final ODataRequest request, final PrefixedException pe) throws PrefixedException {
        try {
            if (this.isJsonFormat()) {
                final String source = pe.getSource();
                final String message = pe.getMessage();
                this.body.append("{\r\n");
                // Only version 3.0 uses the "odata.error" key; every other version uses "error".
                if (this.odataVersion == 3.0) {
                    this.body.append("\"odata.error\": {\r\n");
                }
                else {
                    this.body.append("\"error\": {\r\n");
                }
                this.writeStringProperty("code", source);
                this.writeSeparator();
                // For 4.0 and above the message is a plain string, giving {"error": {"code":
                // "...", "message": "..."}}. Below 4.0 it is an object with lang and value
                // members.
                if (this.odataVersion >= 4.0) {
                    this.writeStringProperty("message", message);
                }
                else {
                    this.body.append("\"message\": {\r\n");
                    this.writeStringProperty("lang", "en-US");
                    this.writeSeparator();
                    this.writeStringProperty("value", message);
                    this.body.append("\r\n}");
                }
                this.body.append("\r\n}");
                this.body.append("\r\n}");
            }
            else {
                // The Content-Type is switched to application/xml only when feature flag 0 is off.
                if (!FeatureFlags.isEnabled(0)) {
                    request.getItem("_httpheaders").putValue("Content-Type", "application/xml");
                }
                this.body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
                this.body.append("<error xmlns=\"" + this.metadataNamespace() + "\">\r\n");
                this.body.append("<code>").append(XmlEscaper.escape(pe.getSource())).append("</code>\r\n");
                this.body.append("<message");
                // The xml:lang attribute appears only for versions up to 3.0.
                if (this.odataVersion <= 3.0) {
                    this.body.append(" xml:lang=\"en-US\"");
                }
                this.body.append(">").append(XmlEscaper.escape(pe.getMessage())).append("</message>\r\n");
                this.body.append("</error>");
            }
            this.flushBody(request);
        }
        catch (Exception ex) {}
    }
    
    /**
     * The ", " separator used between JSON members; writeSeparator applies it to the body.
     */
    protected void appendSeparator(final StringBuffer sb) {
        sb.append(", ");
    }
    
    protected void writeSeparator() {
        this.appendSeparator(this.body);
    }
    
    /**
     * Shorthand for writeProperty with the type "string".
     */
    protected void writeStringProperty(final String name, final String value) throws PrefixedException {
        this.writeProperty(name, "string", value);
    }
    
    protected void writeProperty(final String name, final String type, final String value) throws PrefixedException {
        this.writePropertyTo(name, type, value, this.body);
    }
    
    /**
     * Appends one JSON member "name": value to sb, formatting the value by its type; a null name
     * writes nothing. A blank type counts as string.
     */
    protected void writePropertyTo(final String name, String type, String value, final StringBuffer sb) throws PrefixedException {
        if (StringUtil.isBlank(type)) {
            type = "string";
        }
        type = TextUtil.toLowerRoot(type);
        if (name != null) {
            sb.append("\"").append(name).append("\": ");
            // An empty value counts as JSON null for every type except string. Example: ("count",
            // "int", "") gives "count": null, while ("name", "string", "") gives "name": "".
            if ("".equals(value) && !type.equals("string")) {
                value = null;
            }
            if (value == null) {
                sb.append("null");
            }
            else if (!type.equals("datetime") && !type.equals("date")) {
                // Integer types are written raw and unquoted, so ("count", "int", "5") gives
                // "count": 5.
                if (type.equals("int") || type.equals("int16") || type.equals("int32") || type.equals("int64") || type.equals("integer") || type.equals("long")) {
                    sb.append(value);
                }
                else if (type.equals("bool") || type.equals("boolean")) {
                    sb.append(StringUtil.toBoolean(value, false) ? "true" : "false");
                }
                else if (type.equals("decimal") || type.equals("double")) {
                    // Decimals and doubles are escaped but not quoted.
                    JsonEscaper.escapeTo(value, sb);
                }
                else if (type.equals("binary") || type.equals("base64binary") || type.equals("hexbinary")) {
                    // Binary values are quoted without JSON escaping.
                    sb.append("\"").append(value).append("\"");
                }
                else {
                    sb.append("\"");
                    JsonEscaper.escapeTo(value, sb);
                    sb.append("\"");
                }
            }
            else {
                // Date and datetime values are quoted after formatDateTime shapes them for the
                // current version.
                sb.append("\"").append(formatDateTime(value, type, this.odataVersion, this.getDateTimeFormat())).append("\"");
            }
        }
    }
    
    /**
     * Sets odataVersion in order of precedence. The odata:defaultversion attribute comes first;
     * the first non-empty header among OData-MaxVersion, MaxDataServiceVersion, OData-Version and
     * DataServiceVersion then overrides it. Only that one header is read.
     */
    public void resolveVersion(final ODataRequest request) throws PrefixedException {
        final AttributeItem headers = request.getItem("_httpheaders");
        if (!StringUtil.isNullOrEmpty(request.getAttributes().findValue("odata:defaultversion", true))) {
            this.odataVersion = this.parseVersion(request.getAttributes().findValue("odata:defaultversion", true), 4.0);
        }
        if (headers != null) {
            if (!StringUtil.isNullOrEmpty(headers.getValue("OData-MaxVersion"))) {
                this.odataVersion = this.parseVersion(headers.getValue("OData-MaxVersion"), this.odataVersion);
            }
            else if (!StringUtil.isNullOrEmpty(headers.getValue("MaxDataServiceVersion"))) {
                this.odataVersion = this.parseVersion(headers.getValue("MaxDataServiceVersion"), this.odataVersion);
            }
            else if (!StringUtil.isNullOrEmpty(headers.getValue("OData-Version"))) {
                this.odataVersion = this.parseVersion(headers.getValue("OData-Version"), this.odataVersion);
            }
            else if (!StringUtil.isNullOrEmpty(headers.getValue("DataServiceVersion"))) {
                this.odataVersion = this.parseVersion(headers.getValue("DataServiceVersion"), this.odataVersion);
            }
        }
        // Rounds down to a supported version string. Example: 3.5 gives "3.0" and 0.5 gives "1.0",
        // while odataVersion keeps the unrounded value.
        if (this.odataVersion >= 4.0) {
            this.versionString = "4.0";
        }
        else if (this.odataVersion >= 3.0) {
            this.versionString = "3.0";
        }
        else if (this.odataVersion >= 2.0) {
            this.versionString = "2.0";
        }
        else {
            this.versionString = "1.0";
        }
    }
    
    /**
     * Reports whether the resource declares a column named "*"; a null resource gives false.
     */
    public static boolean hasWildcardProperty(final ResourceDefinition resource) {
        if (resource == null) {
            return false;
        }
        for (int i = 0; i < resource.columns.size(); ++i) {
            if (((PropertyDefinition)resource.columns.get(i)).name.equals("*")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * For 2.0 and below, returns an escaped \/Date(ms)\/ literal, so a value at the Unix epoch
     * gives \/Date(0)\/. For 3.0 and above, the value is formatted with inputFormat.
     */
    public static String formatDateTime(final String val, final String type, final double odataVersion, final String inputFormat) {
        if (odataVersion <= 2.0) {
            long ticks = 0L;
            try {
                final DateParser dt = DateParser.parse(val);
                // 100-ns ticks since year 1 to milliseconds since the Unix epoch
                ticks = (dt.getTicks() - 621355968000000000L) / 10000L;
            }
            catch (Exception ex) {
                // Text that cannot be parsed as a date is returned unchanged, both here and in the
                // 3.0+ branch.
                return val;
            }
            return "\\/Date(" + ticks + ")\\/";
        }
        if (odataVersion >= 3.0) {
            try {
                final DateParser parsedDate = DateParser.parse(val);
                // Version 4.0 and above with the "date" type uses a date-only pattern; every other
                // case uses the configured format.
                final String datetimeFormat = (odataVersion < 4.0 || !type.equals("date")) ? inputFormat : "yyyy-MM-dd";
                return parsedDate.format(datetimeFormat);
            }
            catch (Exception ex2) {
                return val;
            }
        }
        // Versions strictly between 2.0 and 3.0, such as 2.5, return the text unformatted.
        return val;
    }
    
    /**
     * Any of the ";NetFx" forms maps to 3.0, and the exact strings "4.0;", "3.0;" and "2.0;" map
     * to their numbers. Any other text goes through numeric parsing, with fallbackVersion as the
     * fallback.
     */
    private double parseVersion(final String versionText, final double fallbackVersion) throws PrefixedException {
        if ("1.0;NetFx".equals(versionText) || "2.0;NetFx".equals(versionText) || "3.0;NetFx".equals(versionText)) {
            return 3.0;
        }
        if ("4.0;".equals(versionText)) {
            return 4.0;
        }
        if ("3.0;".equals(versionText)) {
            return 3.0;
        }
        if ("2.0;".equals(versionText)) {
            return 2.0;
        }
        return StringUtil.toDouble(versionText, fallbackVersion, StringUtil.numberFormat);
    }
    
    static {
        // EDM-qualified names and bare type names used by subclasses when writing type
        // information.
        ODataResponseWriter.edmString = "Edm.String";
        ODataResponseWriter.edmDateTime = "Edm.DateTime";
        ODataResponseWriter.edmInt32 = "Edm.Int32";
        ODataResponseWriter.edmBoolean = "Edm.Boolean";
        ODataResponseWriter.edmDouble = "Edm.Double";
        ODataResponseWriter.edmDecimal = "Edm.Decimal";
        ODataResponseWriter.edmBinary = "Edm.Binary";
        ODataResponseWriter.edmGuid = "Edm.Guid";
        ODataResponseWriter.typeString = "String";
        ODataResponseWriter.typeDateTimeOffset = "DateTimeOffset";
        ODataResponseWriter.typeDate = "Date";
        ODataResponseWriter.typeInt32 = "Int32";
        ODataResponseWriter.typeBoolean = "Boolean";
        ODataResponseWriter.typeDouble = "Double";
        ODataResponseWriter.typeDecimal = "Decimal";
        ODataResponseWriter.typeBinary = "Binary";
        ODataResponseWriter.typeGuid = "Guid";
        ODataResponseWriter.indent = "  ";
        // Each deeper indent is built from the previous one, so indent5 is five copies of indent.
        ODataResponseWriter.indent2 = ODataResponseWriter.indent + ODataResponseWriter.indent;
        ODataResponseWriter.indent3 = ODataResponseWriter.indent2 + ODataResponseWriter.indent;
        ODataResponseWriter.indent4 = ODataResponseWriter.indent3 + ODataResponseWriter.indent;
        ODataResponseWriter.indent5 = ODataResponseWriter.indent4 + ODataResponseWriter.indent;
    }
}

/*
 * A WebDAV client built on HttpComponent. findProperties, patchProperties and lockResource build
 * PROPFIND, PROPPATCH and LOCK XML bodies, and davRequest sends them with mode set to 1. While
 * mode is 1, onTransfer hands each incoming chunk of a 2xx reply to DavResponseParser, which can
 * call back into addResource and the property list. The other HTTP callbacks are forwarded to the
 * parent when it is a DavListener. config exposes settings plus an XmlNavigator cursor through
 * keywords. reset clears the request settings and results between uses.
 */
package JalvaNix;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DavResource extends HttpComponent
{
    private String displayName = "";
    private String pathPrefix = "";
    private String nodeName = "";
    private String nodeValue = "";
    /**
     * resetState sets this to an empty string, which is also valid: lockResource then uses write
     * as the lock type.
     */
    private String method = "write";
    private String lockScope = "";
    private String timeoutText = "";
    public boolean verbose = false;
    private int depth = 0;
    /**
     * 1 only while davRequest is sending, and reset in a finally block, so replies to ordinary
     * requests are not parsed as DAV XML.
     */
    private int mode = 0;
    private DavResponseParser handler = null;
    protected Vector children = new Vector();
    private XmlNavigator xmlCursor = null;
    private Vector properties = new Vector();

    private Vector resources = new Vector();
    public StringList queryNames = new StringList();
    /**
     * -1 means no limit and 0 stores no entries; see addResource.
     */
    private int maxResources = -1;
    private String dirListContentLength = "";

    private boolean processing = false;

    protected String content = "";

    protected byte [] buffer = Defaults.BUFFER;
    private String createdDate = "";
    private String modifiedDate = "";
    
    private DavListener listener = null;

    /**
     * Indexed by DavProperty operation: 1 is set, 2 is remove, and 0 means no change and is
     * skipped by patchProperties.
     */
    private static final String[] propertyOps = {"",
                                                 "set",
                                                 "remove"};

    public DavResource(Object parent, Object owner)
    {
        super(parent, owner);
        if (parent instanceof DavListener)
        {
            this.listener = (DavListener) parent;
        }

        try
        {
            // reset runs before handler and xmlCursor are assigned, so resetState must not touch
            // either of them.
            reset();
        } catch (CmsException e)
        {
        }
        setTransferredDataLimit(0L);

        this.handler = new DavResponseParser(this, owner);
        this.xmlCursor = new XmlNavigator(parent, owner);
    }

    @Override
    public void stop(boolean timeout)
    {
        if (handler != null)
        {
            handler.cancel();
        }
        super.stop(timeout);
    }

    @Override
    public void setDisplayName(String uri)
    {    
        this.displayName = StringUtil.trimToEmpty(uri);
    }

    @Override
    public String getDisplayName()
    {
        return this.displayName;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    @Override
    public String getCreatedDate()
    {
        return this.createdDate;
    }

    @Override
    public void setCreatedDate(String date)
    {
        this.createdDate = StringUtil.defaultIfNull(date, "");
    }

    @Override
    public String getModifiedDate()
    {
        return this.modifiedDate;
    }

    @Override
    public void setModifiedDate(String date)
    {
        this.modifiedDate = StringUtil.defaultIfNull(date, "");
    }

    @Override
    public String getContent()
    {
        return this.content;
    }

    @Override
    public void setContent(String content)
    {
        // Taken under stateLock so that the change does not interleave with other code that holds
        // the same lock; the getter reads the field without the lock.
        synchronized (stateLock)
        {
            this.content = StringUtil.defaultIfNull(content, "");
        }
    }

    @Override
    public void setOutputStream(OutputStream ostream)
    {
        super.setOutputStream(ostream);
        // Giving an output stream clears content, so the reply goes to the stream and not to the
        // string.
        if (ostream != null)
        {
            this.content = "";
        }
    }

    @Override
    public void setInputStream(InputStream istream)
    {
        super.setInputStream(istream);
        // The check is on the inherited sourceStream, not on the argument.
        if (sourceStream != null)
        {
            this.content = "";
        }
    }

    public void setNodeName(String name)
    {
        this.nodeName = (name != null) ? name : "";
    }

    public void setNodeValue(String value)
    {
        this.nodeValue = (value != null) ? value : "";
    }

    public void setMethod(String type)
    {
        this.method = (type != null) ? type : "";
    }

    public void setLockScope(String scope)
    {
        this.lockScope = (scope != null) ? scope : "";
    }

    public void setTimeout(int seconds)
    {
        // 0 means no Timeout header, -1 means Infinite, and any other value n becomes Second-n;
        // for example 300 gives "Second-300".
        this.timeoutText = (seconds == 0) ? "" : ((seconds == -1) ? "Infinite" : "Second-" + seconds);
    }

    public Vector getChildren()
    {
        return this.children;
    }

    /**
     * Reads a property slot, creating an empty DavProperty if the slot is null. An index outside 0
     * to size-1 fails with error 202.
     */
    public DavProperty getProperty(int index) throws CmsException
    {
        ensureProperty(index);
        return (DavProperty) this.properties.elementAt(index);
    }

    void ensureProperty(int index) throws CmsException
    {
        if (index < 0 || index >= this.properties.size())
        {
            throw new CmsException(202, "Invalid DAVPropertyIndex.");
        }
        if (this.properties.elementAt(index) == null)
        {
            this.properties.setElementAt(new DavProperty(), index);
        }
    }

    void clearProperties()
    {
        this.properties.clear();
    }

    public int getPropertyCount()
    {
        return this.properties.size();
    }

    /**
     * Shrinking truncates the list. Growing appends new DavProperty objects, so for example going
     * from 2 to 5 adds three.
     */
    void setPropertyCount(int count)
    {
        if (count <= this.properties.size())
        {
            this.properties.setSize(count);
        }
        else
        {
            for (int op = this.properties.size(); op < count; op++)
            {
                this.properties.addElement(new DavProperty());
            }
        }
    }

    /**
     * Fills a null resource slot with an empty entry; an index outside the current list fails with
     * error 202.
     */
    private void ensureResource(int index) throws CmsException
    {
        if (index < 0 || index >= this.getResourceCount())
        {
            throw new CmsException(202, "Invalid DAVResourceIndex.");
        }
        if (this.resources.elementAt(index) == null)
        {
            this.resources.setElementAt(new DavResourceEntry(), index);
        }
    }

    public int getResourceCount()
    {
        return this.resources.size();
    }

    @Override
    protected String config(ConfigSetting keyword) throws CmsException
    {
        if (keyword.matches("MaxResources"))
        {
            if (!keyword.isQuery())
            {
                // 0 stops addResource from storing entries, and -1 lifts the limit.
                this.maxResources = keyword.intValue();
                return "";
            }
            else
            {
                return this.maxResources + "";
            }
        }
        else if (keyword.matches("IsDir") && keyword.isQuery())
        {
            // The keyword's index selects the resource, so an out-of-range index fails in
            // ensureResource.
            int index = keyword.getIndex();
            this.ensureResource(index);
            return ((DavResourceEntry) this.resources.get(index)).isDirectory() + "";
        }
        else if (keyword.matches("QueryPropertyNames"))
        {
            if (!keyword.isQuery())
            {
                this.queryNames.clear();
                // The split is on commas. The query form joins the names back with commas, so
                // a,b,c round-trips unchanged.
                String [] values = StringUtil.split(keyword.stringValue(), ",", true);
                for (int op = 0; op < values.length; op++)
                {
                    this.queryNames.add(values[op]);
                }
                return "";
            }
            else
            {
                StringBuilder buffer = new StringBuilder();
                if (this.queryNames.size() > 0)
                {
                    buffer.append(this.queryNames.get(0));
                    for (int op = 1; op < this.queryNames.size(); op++)
                    {
                        buffer.append(",");
                        buffer.append(this.queryNames.get(op));
                    }
                }
                return buffer.toString();
            }
        }
        else if (keyword.matches("XChildCount"))
        {
            // The X keywords read the XmlNavigator cursor. Setting any of them except XPath falls
            // through and returns an empty string.
            if (keyword.isQuery())
            {
                return this.xmlCursor.getChildCount() + "";
            }
        }            
        else if (keyword.matches("XChildName"))
        {
            if (keyword.isQuery())
            {
                int index = keyword.getIndex();
                // An out-of-range child index returns an empty string instead of failing.
                if (index < 0 || index >= this.xmlCursor.getChildCount())
                {
                    return "";
                }
                else
                {
                    XmlElementNode node = this.xmlCursor.getChildren().get(index);
                    return node.getName();
                }
            }
        }
        else if (keyword.matches("XChildXText"))
        {
            if (keyword.isQuery())
            {
                int index = keyword.getIndex();
                if (index < 0 || index >= this.xmlCursor.getChildCount())
                {
                    return "";
                }
                else
                {
                    XmlElementNode node = this.xmlCursor.getChildren().get(index);
                    return node.getText();
                }
            }
        }
        else if (keyword.matches("XElement"))
        {
            if (keyword.isQuery())
            {
                return this.xmlCursor.getElement();
            }
        }
        else if (keyword.matches("XParent"))
        {
            if (keyword.isQuery())
            {
                return this.xmlCursor.getParent();
            }
        }
        else if (keyword.matches("XPath"))
        {
            if (keyword.isQuery())
            {
                return this.xmlCursor.getPath();
            }
            else
            {
                this.xmlCursor.setPath(keyword.getRawValue());
            }
        }
        else if (keyword.matches("XSubTree"))
        {
            if (keyword.isQuery())
            {
                return this.xmlCursor.getSubTree();
            }
        }
        else if (keyword.matches("XText"))
        {
            if (keyword.isQuery())
            {
                return this.xmlCursor.getText();
            }
        }
        else if (keyword.matches("TransferredDataLimit"))
        {
            if (keyword.isQuery())
            {
                return getTransferredDataLimit() + "";
            }
            else
            {
                setTransferredDataLimit(keyword.getLong());
            }
        }
        else if (keyword.matches("DirListContentLength") && keyword.isQuery())
        {
            return dirListContentLength;
        }            
        else
        {
            // Keywords not handled here go to HttpComponent.config.
            return super.config(keyword);
        }
        return "";
    }

    @Override
    public void reset() throws CmsException
    {
          this.resetState();
    }

    protected void resetState()
    {
        // The HTTP state is reset first and the connect timeout then set to 60. The DAV fields are
        // then cleared; maxResources, resources and the mode are left as they were.
        super.resetHttpState();
        setConnectTimeout(60);
        this.timeoutText = "";
        this.lockScope = "";
        this.method = "";
        this.nodeValue = "";
        this.nodeName = "";
        this.pathPrefix = "";
        this.displayName = "";
        this.content = "";
        this.depth = 0;
        this.processing = false;
        this.properties.clear();
        this.children.clear();
        this.queryNames.clear();
        this.dirListContentLength = "";
    }

    private void parseResponse(String responseText) throws CmsException
    {
        handler.parse(responseText);
    }

    @Override
    public void onTransfer(int directionIndex, long absoluteBytesRead, byte [] bytes)
    {
        if (listener != null)
        {
            // The percent comes from the counter for this transfer direction.
            listener.fireTransfer(directionIndex, absoluteBytesRead, transferCounters[directionIndex].percent(absoluteBytesRead), bytes);
        }
        try
        {
            // Reply bytes go to the parser only for direction 1, during a DAV request, and with a
            // status code starting with 2. A CmsException while reading the status line ends the
            // check without parsing.
            if (directionIndex == 1 && mode == 1 && parseStatusCode(getStatusLine()).startsWith("2"))
            {
                try
                {
                    this.parseResponse(CmsUtil.toText(bytes));
                } catch (CmsException e)
                {
                    // Parse errors are passed to reportError instead of being thrown out of the
                    // transfer callback.
                    reportError(e);
                }
            }
        } catch (CmsException e)
        {
        }
    }

    @Override
    public void onStatus(String responseLine, int statusCode, String statusPhrase, String headerPairs)
    {
        if (listener != null)
        {
            listener.fireStatus(responseLine, statusCode, statusPhrase);
        }
    }

    @Override
    public void onError(int errorNumber, String errorDescription)
    {
        if (listener != null)
        {
             listener.fireError(errorNumber, errorDescription);
        }
    }

    @Override
    public void onDisconnected(int code, String text)
    {   
        // The base class handles the disconnect before the listener hears of it.
        super.onDisconnected(code, text);
        if (listener != null)
        {
             listener.fireDisconnected(code, text);
        }
    }

    @Override
    public void onHeader(String field, String value)
    {
        // Headers and cookies are forwarded only while innerRequest is null.
        if (listener != null && innerRequest == null)
        {
            listener.fireHeader(field, value);
        }
    }

    @Override
    public void onRedirect(String responseLine, boolean [] options)
    {
        if (listener != null)
        {
            listener.fireRedirect(responseLine, options);
        }
    }

    @Override
    public void onConnectionStatus(String connectionEvent, int statusCode, String description)
    {
        if (listener != null)
        {
            listener.fireConnectionStatus(connectionEvent, statusCode, description);
        }
    }

    @Override
    public void onLog(int logSeverity, String messageText, String logCategory)
    {
        if (listener != null)
        {
            listener.fireLog(logSeverity, messageText, logCategory);
        }
    }

    @Override
    public void onStartTransfer(int transferDirection)
    {
        if (listener != null)
        {
            listener.fireStartTransfer(transferDirection);
        }
    }

    @Override
    public void onEndTransfer(int transferDirection)
    {
        if (listener != null)
        {
            listener.fireEndTransfer(transferDirection);
        }
    }

    @Override
    public void onConnected(int statusCode, String description)
    {
        if (listener != null)
        {
             listener.fireConnected(statusCode, description);
        }
    }

    @Override
    public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure)
    {
        if (listener != null && innerRequest == null)
        {  
             listener.fireSetCookie(name, value, expires, domain, path, secure);
        }
    }

    public void notifyListener(String responseLine, String messageText)
    {
        if (listener != null)
        {
             listener.fireNotification(responseLine, messageText);
        }
    }
    
    public void addResource(String name, String modTime, String attribs, long size, String owner, String path, boolean readOnly)
    {
        // With -1 every entry is kept. With a positive limit, entries are kept until the list
        // holds that many. With 0 none is kept, but the listener still gets every entry.
        if (this.maxResources == -1 || (this.maxResources > 0 && this.resources.size() < this.maxResources))
        {
            DavResourceEntry resource = new DavResourceEntry(name, modTime, attribs, size, owner, path, readOnly);
            this.resources.addElement(resource);
        }
        // Overwritten on each call, so it holds the size of the last entry reported.
        this.dirListContentLength = size + "";
        if (listener != null)
        {
             listener.fireDirList(name, modTime, attribs, size, owner, path);
        }
    }  
    
    XmlNavigator getNavigator()
    {
        return this.xmlCursor;
    }

    public void findProperties(String url) throws CmsException
    {
        // With no query names the request asks for allprop. Otherwise each name becomes an empty
        // D: element, for example displayname gives <D:displayname/>.
        StringBuilder body = new StringBuilder("<D:propfind xmlns:D=\"DAV:\">");
        if (this.queryNames.size() == 0)
        {
            body.append("<D:allprop/>");
        }
        else
        {
            body.append("<D:prop>");
            for (int op = 0; op < this.queryNames.size(); op++)
            {
                body.append("<D:" + this.queryNames.get(op) + "/>");
            }
            body.append("</D:prop>");
        }
        // Results from the previous request are cleared before the new one is sent, so the parser
        // fills empty lists.
        this.resources.clear();
        this.properties.clear();
        // Depth 0 and 1 are sent as numbers, and any other value becomes infinity.
        setRequestHeader("Depth", (this.depth == 0 || this.depth == 1) ? this.depth + "" : "infinity");
        davRequest(PROPFIND, url, body.append("</D:propfind>").toString());
    }

    public void patchProperties(String url) throws CmsException
    {
        StringBuilder body = new StringBuilder("<D:propertyupdate xmlns:D=\"DAV:\">");
        for (int op = 0; op < this.properties.size(); op++)
        {
            DavProperty property = (DavProperty) this.properties.elementAt(op);
            if (property.getOperation() > 0)
            {
                // For example, a property with operation 1, name color, namespace urn:x and value
                // red becomes a D:set element holding <P:color xmlns:P="urn:x">red</P:color>. The
                // namespace and value are XML-escaped, but the name is written as given.
                String verb = propertyOps[property.getOperation()];
                body.append("<D:" + verb + "><D:prop><P:" + property.getName() + " xmlns:P=\"" + XmlEscaper.escape(property.getNamespace()) + "\">"
                    + XmlEscaper.escape(property.getValue()) + "</P:" + property.getName() + "></D:prop></D:" + verb + ">");
            }
        }
        davRequest(PROPPATCH, url, body.append("</D:propertyupdate>").toString());
    }

    public void lockResource(String url) throws CmsException
    {
        if (this.timeoutText.length() > 0)
        {
            setRequestHeader("Timeout", this.timeoutText);
        }
        // LOCK sends depth 0 only for 0; any other depth is sent as infinity.
        setRequestHeader("Depth", (this.depth == 0) ? "0" : "infinity");
        // An empty lock scope falls back to exclusive, and an empty method falls back to write.
        davRequest(LOCK, url, "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:" + (this.lockScope.length() > 0 ? this.lockScope : "exclusive")
            + "/></D:lockscope><D:locktype><D:" + (this.method.length() > 0 ? this.method : "write") + "/></D:locktype></D:lockinfo>");
    }

    // the answer to these requests is XML: mode 1 hands it to the parser as it arrives
    private void davRequest(int verb, String url, String body) throws CmsException
    {
        setRequestHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        this.mode = 1;
        try
        {
            // The XML declaration is added in front of every body. The last two arguments are
            // passed as -1 and false.
            send(url, verb, CmsUtil.toBytes("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body), -1, false);
        }
        finally
        {
            this.mode = 0;
        }
    }
}

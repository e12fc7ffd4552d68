package JalvaNix;

import java.util.Vector;

/**
 * WebHDFS client on top of HttpComponent; AuthMechanism values 0 to 5 map to the base auth types
 * in applyAuthMechanism.
 */
public class WebHdfsConnection extends HttpComponent implements HdfsSettings
{   
    private SettingsStore settings = new SettingsStore();
    private Vector extraParameters = new Vector();
    private Vector extraHeaders = new Vector();
    private int authMechanism;
    private long cachedLength;
    private boolean recursiveDelete;
    private boolean paramsFinalized;
    private TextBuffer createPermission = new TextBuffer();
    private TextBuffer principal = new TextBuffer();
    private TextBuffer username = new TextBuffer();
    private TextBuffer basePath = new TextBuffer();
    private TextBuffer password = new TextBuffer();
    private RetryState retryState = new RetryState();
    private HdfsSettings delegate = null;    
    
    
    /**
     * A config that implements HdfsSettings is kept as the delegate. State is reset after the base
     * constructor runs.
     */
    public WebHdfsConnection(Object config, Object target)
    {
        super(config, target);
        if (config instanceof HdfsSettings)
            delegate = (HdfsSettings) config;
        resetState();
    }
    
    /**
     * Defaults: AuthMechanism 0 with base auth type 3 (the same pair applyAuthMechanism uses),
     * length -1, and recursive delete on.
     */
    private void resetState()
    {
        paramsFinalized = false;
        authMechanism = 0;
        cachedLength = -1;
        recursiveDelete = true;        
        super.setAuthType(3);
        createPermission.clear();
        settings.clear();
        principal.clear();
        username.clear();
        basePath.clear();
        password.clear();
        retryState.reset();
        extraParameters.clear();
        extraHeaders.clear();
    }
    
    /***************************************************************************
     * Begin HDFS authentication.
     **************************************************************************/        
    @Override
    public String getPrincipal()
    {
        return principal.value(); 
    }
    
    @Override
    public void setPrincipal(String value)
    {
        // Auth is reapplied only when the value actually changes; the same holds for username and
        // password.
        if (!principal.matches(value))
        {
            principal.set(value);
            applyAuthMechanism();
        }
    }    
    
    @Override
    public int getAuthMechanism()
    {
        return authMechanism;
    }  
    
    @Override
    public void setAuthMechanism(int value)
    {
        // Values outside 0 to 5 throw error 202. Setting the current value does nothing.
        if ((value < 0) || (value > 5))
            throw new CmsException(202, "AuthMechanism must be set to 0, 1, 2, 3, 4, or 5.");
        if (authMechanism != value)
        {
            authMechanism = value;
            applyAuthMechanism();        
        }
    }

    /**
     * Returns the username that should be sent to WebHDFS.
     * 
     * @return the username that should be sent to WebHDFS
     */    
    @Override
    public String getUsername() 
    {
        return username.value();
    }
    
    /**
     * Sets the username
     *
     * @param value the value to set
     */
    @Override
    public void setUsername(String value) 
    {
        if (!username.matches(value))
        {
            username.set(value);
            applyAuthMechanism();
        }
    }
    
    /**
     * Determines the base URL to send requests to.
     * 
     * @return the base URL to send requests to
     */
    @Override
    public String getBasePath()
    {
        return basePath.value();
    }
    
    /**
     * Sets the base URL to send requests to.
     * 
     * @param value the base URL to send requests to
     */
    @Override
    public void setBasePath(String value)
    {
        // A non-empty path gets "/webhdfs/v1" appended unless it already contains it. An empty
        // value stays empty.
        basePath.set(value);
        if (basePath.length() > 0)
        {            
            if (basePath.endsWith("/"))
                basePath.delete(0, basePath.length() - 1);         
            if (!basePath.contains("/webhdfs/v1"))
                basePath.append("/webhdfs/v1");
        }
    }        
    
    /**
     * Gets the user password.
     * 
     * @return the user password
     */
    @Override
    public String getPassword() 
    {
        return password.value();
    }
    
    /**
     * Sets the user password.
     *
     * @param password the value to set
     */
    @Override
    public void setPassword(String password) 
    {
        if (!this.password.matches(password))
        {
            this.password.set(password);
            applyAuthMechanism();
        }
    }  
    
    /**************************************************************************
     * End HDFS authentication
     *************************************************************************/
    
    /** Clears all the request state. */
    @Override
    public void clear()
    {          
        super.clear();
        resetState();         
    }
    
    /** 
     * Gets or sets one of the configuration properties.    
     * @param key the property to access 
     * @return a String containing the value of the property specified by key 
     * @throws CmsException If the name is not a valid property.
     */ 
    @Override
    protected String config(ConfigSetting key) throws CmsException 
    {
        // HomeDir is read-only, and every query sends a GETHOMEDIRECTORY request; setting it falls
        // through to the base class. RecursiveDelete reads back as "True" or "False".
        String result = "";            
        if (key.matches("CreatePermission"))
        {
            if (!key.isQuery())
                createPermission.set(key.stringValue());
            else
                result = createPermission.value();
        }
        else if (key.matches("HomeDir") && key.isQuery())
        {
            readHomeDirectory(homeDirectory);             
            result = homeDirectory.value();                
        }
        else if (key.matches("RecursiveDelete"))
        {
            if (!key.isQuery())
                recursiveDelete = key.booleanValue();
            else 
                result = recursiveDelete ? "True" : "False";
        }        
        else 
            result = super.config(key);        
        return result;
    }
    
    /** 
     * Writes the base path followed by the encoded path into dest and adds the operation parameter.
     * 
     * @param op the value to set to op= in the query string 
     * @param path the path to add onto the host base path
     * @param dest receives the request path
     */ 
    private void addOperation(String op, String path, TextBuffer dest)
    {
        // The path is encoded and then "%2F" is turned back into "/" so separators survive. A
        // slash is inserted unless the path starts with one. The op goes into the query
        // parameters, not into dest.
        TextBuffer buffer = new TextBuffer();
        buffer.set(path);        
        dest.set(basePath.value());
        if (compareStart("/", path, 1) != 0) {
            dest.append('/');
        }
        
        dest.appendEncoded(buffer.value());
        dest.replace("%2F", "/");
                
        // always add the operation in.
        addParameter("op", op);    
    }
    
    /**
     * Sends a request and stores the /json/Path value from the JSON response.
     */
    private void readHomeDirectory(TextBuffer buffer)
    {
        TextBuffer request = new TextBuffer();
        addOperation("GETHOMEDIRECTORY", "", request);
        runRequest(request.value(), 1, "");
        selectJsonPath("/json/Path");
        buffer.set(currentValue());
    }
    
    /**
     * Mechanisms 0 and 1 use auth type 3. Mechanism 5 uses 6 with the principal. Mechanisms 2, 3
     * and 4 use 0, 4 and 5 with username and password.
     */
    private void applyAuthMechanism()
    {              
        if ((authMechanism == 0) || (authMechanism == 1))
            super.setAuthType(3);
        else if (authMechanism == 5)
        {
            super.setAuthType(6);
            super.setPrincipal(principal.value());
        }
        else
        {
            if (authMechanism == 2)
                super.setAuthType(0);
            else if (authMechanism == 3)
                super.setAuthType(4);
            else if (authMechanism == 4)
                super.setAuthType(5);
            else
                throw new CmsException(202, "Unknown AuthMechanism.");
            super.setPassword(password.value());
            super.setUsername(username.value());
        }
    }
    
    /** 
     * Adds the stored parameters into the query string of the request.
     *  
     * @param onlyUnique when true will only add parameters that don't already exist to the query string.
     */    
    private void appendParameters(boolean onlyUnique)
    {
        // With onlyUnique false, stored parameters are added even if the name is already present.
        for (int i = 0; i < extraParameters.size(); i++) 
        {
            NameValuePair parm = (NameValuePair) extraParameters.get(i);
            if (!onlyUnique || !NameValuePair.containsName(queryParameters, parm.getName()))
                addParameter(parm.getName(), parm.getValue());
        }        
    } 
    
    /** 
     * Builds the URL required for the request.
     *  
     * @param resourcePath the unencoded path to the resource
     * @param buffer receives the URL for the request
     */
    private void buildUrl(String resourcePath, TextBuffer buffer)
    {
        // Parameters are skipped once finalized. user.name is sent only for mechanism 1 with a
        // non-empty username. Parameters typed into the path are moved into the query parameters:
        // "x=1&y&=z" yields x=1 and y with an empty value, and "=z" is dropped.
        buffer.set(resourcePath);
        // normalize the path
        buffer.normalize(); 
        // parameters were already added
        if (paramsFinalized)
            return;
        
        if ((authMechanism == 1) && (username.length() > 0))
            addParameter("user.name", username.value());
        
        appendParameters(false);
        // if the user encoded any parameters into the URL, they need to be parsed and
        // set into the query parameters
        int pos = buffer.indexOf('?');    
        if (pos > -1)
        {
            // get all the parameters out of the path.
            StringList params = new StringList();
            splitInto(buffer.substring(pos + 1), "&", params);
            // clear the parameters out of the path
            buffer.delete(0, pos);            
            TextBuffer name = new TextBuffer();
            TextBuffer value = new TextBuffer();

            for (int i = 0; i < params.size(); i++) 
            {
                name.set(params.get(i));
                pos = name.indexOf('=');
                if (pos < 0)
                    value.clear();
                else if (pos > 0)
                {
                    value.set(name.substring(pos + 1));
                    name.delete(0, pos);
                }
                else
                    continue;
                    
                addParameter(name.value(), value.value());
            }
        }
                
        // The first parameter is preceded by '?' and the rest by '&', with names and values
        // encoded.
        for (int i = 0; i < queryParameters.size(); i++) 
        {
            NameValuePair parm = (NameValuePair) queryParameters.get(i);
            buffer.append(i > 0 ? '&' : '?');
            buffer.appendEncoded(parm.getName());
            buffer.append('=');
            buffer.appendEncoded(parm.getValue());
        }
    }  
    
    /** 
     * Sends the request  
     * @param url Url indicating the file that should be opened.
     * @param method the HTTP method to use 
     * @param content content to send with the request  
     * @param length the length to write the content 
     * @param doOutput passed on when receiving the response     
     */     
    @Override
    protected void send(String url, int method, byte content[], int length, boolean doOutput)
    {
        // a negative length sends the whole content
        if (length < 0)
            length = content.length;
        
        TextBuffer buffer = new TextBuffer();
        
        // The finally block disconnects unless keepAlive is set, closes output and finishes the
        // request even when sending fails.
        try  
        {         
            buildUrl(url, buffer);
            // an already encoded URL must not be encoded again
            addRequestFlag(CmsUtil.isPreEncoded(buffer.value()) ? "EncodeURL=FALSE" : "EncodeURL=TRUE");
            super.setUrl(buffer.value());
            writeBody(content, 0, length);         
            receive(method, doOutput);
        }
        finally
        {
            if (!keepAlive)
                disconnect();
            closeOutput();
            finishRequest();       
        }
    }

    /**
     * Clearing paramsFinalized lets the next request build its parameters again.
     */
    @Override
    protected void finishRequest()
    {
        paramsFinalized = false;
        super.setState(0);
        super.finishRequest();
    }
    
    /*****************************************************************************
     * Begin HttpComponent overrides.
     ****************************************************************************/        
                   
    /** 
     * Parses the Json returned from a failed WebHdfs request. 
     * 
     * @param response the XML or Json response containing the error details
     */
    @Override
    protected void handleErrorResponse(TextBuffer response)
    {
        // Always throws. Security and access-control errors use code 603 and everything else 600,
        // with the text "Server Error [exception]: message". An unreadable body yields a generic
        // message.
        TextBuffer errorText = new TextBuffer();
        clearErrors();
        try
        {     
            jsonReader.load(response.value());
            jsonReader.reset();
            jsonReader.setPath("/json/RemoteException/exception");
            errorText.set("Server Error [%s]", new Object[]{currentValue()});
            // add in the more descriptive message.
            if (hasJsonPath("/json/RemoteException/message"))
            {
                errorText.append(": ");
                errorText.append(currentValue());
            }
        }        
        catch (Exception e1)
        {
            errorText.set("Unable to parse the response error from the received data.");
        }
        
        // there are two types of security exceptions returned from WebHdfs.
        if (errorText.contains("SecurityException")
                || errorText.contains("AccessControlException"))
            throw new CmsException(603, errorText.value()); 
        else
            throw new CmsException(600, errorText.value());
    } 
    
    /*****************************************************************************
     * End HttpComponent overrides.
     ****************************************************************************/
}

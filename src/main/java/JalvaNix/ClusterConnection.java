/*
 * Connects to one cluster node over a key-value packet protocol. The socket is a TcpClient that
 * calls onData with each received chunk, and onData appends it to the current response packet.
 * Every request follows the same order: resetResponse replaces the response packet, a
 * KeyValuePacket built on requestBuilder sends the request, and waitForResponse pumps socket
 * events until the packet is complete or the link drops. The caller must call connect first,
 * because it creates the socket that authenticate, getClusterNodes and bootstrap all use. Requests
 * run one at a time, because they all share one response field.
 */
package JalvaNix;

import java.util.ArrayList;

/**
 * A connection to a single node of a cluster
 */
class ClusterConnection implements DataHandler
{
    /**
     * Created by connect and used by every later request; null until connect runs, which is why
     * close checks for null.
     */
    private TcpClient connection;
    private PacketBuffer requestBuilder;
    private PacketBuffer responseBuilder;
    /**
     * The packet that the current request's reply is read into. resetResponse replaces it before
     * each send, so that onData never mixes bytes from two replies.
     */
    private KeyValuePacket response;
    private String clientId;
    private Logger logger;
    /**
     * Kept from connect so that getClusterNodes can give this host name to the cluster map entry
     * marked thisNode.
     */
    private String hostName;

    public ClusterConnection(String clientId, Logger logger)
    {
        this.clientId = clientId;
        this.logger = logger;
        requestBuilder = new PacketBuffer();
        responseBuilder = new PacketBuffer();
    }

    /**
     * Opens the connection to the node and sends a HELO request
     */
    public void connect(final String hostName, final int port, final boolean tls, final ConnectionInfo settings) throws Exception 
    {
		this.hostName = hostName;
        connection = new TcpClient(hostName, port);
        connection.setDataHandler(this);
        connection.setTimeout(10);
        connection.setClientId(this.clientId);
        connection.setLogger(logger);
        // Settings are applied before the connected flag is set and before startSsl, so the TLS
        // protocol mask and server certificate are in place when the handshake begins.
        configure(connection, tls, settings::get);
        connection.setConnected(true);
        
    	// configure sets the EXPLICIT start mode, so TLS is not negotiated when the socket opens;
    	// startSsl begins it here, before the first packet is sent.
    	if (tls)
    	{
    		connection.startSsl();
    	}

        if (logger != null)
        {
            logger.log(3, LogCategory.PROTOCOL, "Sending HELO request to server");
        }
        // Send request and wait for response
        resetResponse();
        new KeyValuePacket(requestBuilder).sendHello(connection);
        waitForResponse(false);
        // Any non-zero HELO status fails the connect, and the formatted code is attached as the
        // exception.code property.
        if (response.getStatusCode() != 0)
        {
            throw ErrorWrapper.create(
                new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.TCP).message("Failed to connect to server: status ")
                    .property("exception.code", StringUtil.formatCode(response.getStatusCode())).build());
        }
    }

    /** The settings a socket takes from the connection; CouchbaseRestClient's HTTP calls read them in the same way */
    interface Settings
    {
        /**
         * Returns the named setting. ConnectionInfo.get fits this shape, which lets connect pass
         * settings::get.
         */
        String get(String name) throws Exception;
    }

    /**
     * Applies SSLServerCert, SSLEnabledProtocols and the firewall settings to a socket before it connects
     */
    static void configure(TcpClient connection, boolean tls, Settings settings) throws Exception
    {
    	// The certificate is read before applySettings runs, and a missing value becomes an empty
    	// string, so the isNullOrEmpty check below skips it.
    	String cert = StringUtil.defaultIfNull(settings.get("SSLServerCert"), "");
        connection.applySettings(settings);
        connection.setSslStartMode("EXPLICIT");
        if (tls)
        {
            // A missing or unparsable value becomes 0, and only a positive mask is applied, so 0
            // keeps the socket's own protocol choice.
            int protocols = StringUtil.toInt(settings.get("SSLEnabledProtocols"), 0);
        	if (protocols > 0)
            {
            	connection.setSslProtocols(protocols);
            }
            if (!StringUtil.isNullOrEmpty(cert))
            {
            	connection.setServerCertificate(cert);
            }
        }

        //reduce memory allocation optimization
        connection.config("ReduceMemoryAllocation=1");

        // Firewall settings are applied only when FirewallServer is non-empty. FirewallPort falls
        // back to -1 when toInt cannot read it.
        String firewallServer = settings.get("FirewallServer");
        if (!StringUtil.isNullOrEmpty(firewallServer))
        {
	        String firewallPort = settings.get("FirewallPort");
	        String firewallUser = settings.get("FirewallUser");

	        connection.setFirewallHost(firewallServer);
	        connection.setFirewallPort(StringUtil.toInt(firewallPort, -1));

	        // The password is read and set only together with a non-empty user name.
	        if (!StringUtil.isNullOrEmpty(firewallUser))
	        {
	            String firewallPassword = settings.get("FirewallPassword");
	            connection.setFirewallUser(firewallUser);
	            connection.setFirewallPassword(firewallPassword);
	        }

	        // The match ignores case: none, tunnel, socks4 and socks5 map to 0 to 3 in that order,
	        // and any other text makes no setFirewallType call.
	        String firewallType = settings.get("FirewallType");
	        if (firewallType.equalsIgnoreCase("none"))
	        {
	            connection.setFirewallType(0);
	        }
	        else if (firewallType.equalsIgnoreCase("tunnel"))
	        {
	            connection.setFirewallType(1);
	        }
	        else if (firewallType.equalsIgnoreCase("socks4"))
	        {
	            connection.setFirewallType(2);
	        }
	        else if (firewallType.equalsIgnoreCase("socks5"))
	        {
	        	connection.setFirewallType(3);
	        }
        }
    }

    /**
     * Called by the socket for each received chunk while waitForResponse pumps events. The bytes
     * go into whichever packet resetResponse created last.
     */
    @Override
    public boolean onData(byte[] data, int offset, int length) throws Exception
    {
        response.feed(data, offset, length);
        return true;
    }

    /**
     * Authenticates with SASL PLAIN, the only mechanism supported here
     */
    public void authenticate(final ConnectionInfo settings) throws Exception
    {
    	String username = settings.get("User");
    	String password = settings.get("Password");

    	if (logger != null)
    	{
    		logger.log(3, LogCategory.PROTOCOL, "Sending SASL LISTMECHS request to server");
    	}

    	// verify that the server supports PLAIN
    	resetResponse();
    	KeyValuePacket requestPacket = new KeyValuePacket(requestBuilder);
    	requestPacket.sendSaslListMechs(connection);
    	waitForResponse(false);
    	if (response.getStatusCode() != 0)
    	{
    		throw ErrorWrapper.create(
    				new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.TCP).message("Failed to authenticate to server: status")
    				.code(65539).build());	    		
    	}

    	boolean supportsPlain = false;
    	// The reply value is a space-separated list of mechanism names. The match is exact and
    	// case-sensitive, so for example "SCRAM-SHA1 PLAIN" passes while "plain" alone does not.
    	String [] mechs = StringUtil.split(StringUtil.fromUtf8(response.getValue()), ' ');
    	for (String s: mechs)
    	{
    		if (s.equals("PLAIN"))
    		{
    			supportsPlain = true;
    			break;	    		    				
    		}
    	}

    	if (supportsPlain)  
    	{
	    	// Begin SASL PLAIN auth with user/password
	        SaslMechanism sasl = new PlainSaslMechanism(username, password);
	        sasl.setServerFirst(true);
	    	byte [] saslMechanism = KeyValuePacket.PLAIN_MECHANISM;
	    	byte [] clientChallenge = KeyValuePacket.INITIAL_CHALLENGE;
	    	boolean first = true;
	    	// Starting at 33 forces at least one round. For example, a server that answers 33 and
	    	// then 0 gets one AUTH request and then one STEP request.
	    	int status = 33;
	        byte [] serverChallenge;
	        // status 33 means the server expects another step
	        while (status == 33)
	        {
	            // Each round feeds the last challenge to the mechanism and sends its response. The
	            // first round starts from INITIAL_CHALLENGE.
	            sasl.setChallenge(clientChallenge);
	            clientChallenge = sasl.getResponse();
	    
	            resetResponse();
	            if (first) // First round of authentication is via SASL AUTH request
	            {
	                first = false;
	                if (logger != null)
	                {
	                    logger.log(3, LogCategory.PROTOCOL, "Sending SASL AUTH request to server");
	                }
	                requestPacket.sendSaslAuth(connection, saslMechanism, clientChallenge);
	            }
	            else // All subsequent rounds of authentication are via SASL STEP request
	            {
	                if (logger != null)
	                {
	                    logger.log(3, LogCategory.PROTOCOL, "Sending SASL STEP request to server");
	                }
	                requestPacket.sendSaslAuthOp(connection, saslMechanism, clientChallenge);
	    
	            }
	            waitForResponse(false);
	            status = response.getStatusCode();
	            serverChallenge = response.getValue();
	    
	            // The server's reply value becomes the next challenge, and the loop ends on the
	            // first status other than 33.
	            clientChallenge = serverChallenge;
	        }
	    
	        // Final status code should just be success
	        if (status != 0)
	        {
	    		throw ErrorWrapper.create(
	    				new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.TCP).message("Failed to authenticate to server: credentials rejected")
	    				.code(65539).build());	    		
	        }
    	}
    	else
    	{
    		throw ErrorWrapper.create(
    				new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.TCP).message("Failed to authenticate to server: no mutually supported auth mode")
    				.code(65539).build());	    		
    	}
    }

    /**
     * @return an ArrayList of the cluster nodes listed in the cluster map
     */
    public ArrayList<ClusterNode> getClusterNodes() throws Exception
    {
    	// Asks the node for its cluster map and turns each nodesExt entry that has an address into
    	// a ClusterNode. Port values are left as unquoted strings.
    	if (logger != null)
        {
            logger.log(3, LogCategory.PROTOCOL, "Sending CLUSTERCONFIG request to server");
        }
        resetResponse();
        KeyValuePacket requestPacket = new KeyValuePacket(requestBuilder);
        requestPacket.sendGetConfig(connection);
        waitForResponse(false);
        if (response.getStatusCode() != 0)
        {
            throw ErrorWrapper.create(
                new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.TCP).message("Failed to get cluster info: status")
                    .code(65539).property("exception.code",
                        StringUtil.formatCode(response.getStatusCode())).build());
        }
        String clusterJson = StringUtil.fromUtf8(response.getValue());
        if (logger != null)
        {
            logger.log(3, LogCategory.PROTOCOL, "Received cluster map JSON: {0}", clusterJson);
        }

        //parse the JSON to obtain the node addresses
        JsonEventParser reader = new JsonEventParser();
        // The DOM is built so that setPath and hasPath can move around the parsed tree after parse
        // returns.
        reader.setBuildDom(true);
        reader.setInput(clusterJson);
        reader.parse();
        reader.setPath("/json/nodesExt");
        int nodeCount = reader.getChildCount();
        ArrayList<ClusterNode> results = new ArrayList<ClusterNode>();
        for (int i = 1; i <= nodeCount; i++)
        {
            reader.setPath("./[" + i + "]");

            String services = null;
            String nodeAddress = null;
            if (reader.hasPath("./alternateAddresses/external/hostname"))  //alternate address takes precedence over same named one in default address space
            {
                reader.setPath("./alternateAddresses/external/hostname");
                nodeAddress = StringUtil.unquote(reader.getValue(), true);
                // Climbs back from hostname through external and alternateAddresses to the node
                // element, so that the ports lookup below is relative to the node.
                reader.setPath("../../..");
            }
            else if (reader.hasPath("./hostname"))
            {
            	reader.setPath("./hostname");
            	nodeAddress = StringUtil.unquote(reader.getValue(), true);
            	reader.setPath("..");                
            }
            else if (reader.hasPath("./thisNode")) //use the connected host name for this node
            {
            	reader.setPath("./thisNode");
            	// Only the literal value true uses the connected host. Any other value leaves
            	// nodeAddress null, and the entry is skipped.
            	if ("true".equals(reader.getValue())) 
            	{
            		nodeAddress = this.hostName;
            	}
                reader.setPath("..");                            
            }
            // ports is preferred over services when a node has both.
            if (reader.hasPath("./ports"))
            {
                services = "./ports";
            }
            else if (reader.hasPath("./services"))
            {
                services = "./services";
            }
            // Entries without an address are dropped. For example, a node with only "thisNode":
            // false adds nothing to results.
            if (!StringUtil.isNullOrEmpty(nodeAddress))
            {
                ClusterNode node = new ClusterNode();
                node.host = nodeAddress;
                // Moving into the ports or services object makes the relative names below resolve
                // inside it. Each lookup returns with ".." so that the next one starts from the
                // same place.
                reader.setPath(services);
                if (reader.hasPath("./mgmt"))
                {
                    reader.setPath("./mgmt");
                    node.mgmtPort = StringUtil.unquote(reader.getValue(),true);
                    reader.setPath("..");
                }
                if (reader.hasPath("./mgmtSSL"))
                {
                    reader.setPath("./mgmtSSL");
                    node.mgmtSslPort = StringUtil.unquote(reader.getValue(),true);
                    reader.setPath("..");
                }
                if (reader.hasPath("./n1ql"))
                {
                    reader.setPath("./n1ql");
                    node.n1qlPort = StringUtil.unquote(reader.getValue(),true);
                    reader.setPath("..");
                }     
                if (reader.hasPath("./n1qlSSL"))
                {
                    reader.setPath("./n1qlSSL");
                    node.n1qlSslPort = StringUtil.unquote(reader.getValue(),true);
                    reader.setPath("..");
                }
                if (reader.hasPath("./cbas"))
                {
                    reader.setPath("./cbas");
                    node.analyticsPort = StringUtil.unquote(reader.getValue(),true);
                    reader.setPath("..");
                }
                if (reader.hasPath("./cbasSSL"))
                {
                    reader.setPath("./cbasSSL");
                    node.analyticsSslPort = StringUtil.unquote(reader.getValue(),true);
                    reader.setPath("..");
                }
                
                 results.add(node);
            }
            // The cursor is reset to the array because "./[i]" is resolved relative to it, and the
            // loop body leaves the cursor inside the node.
            reader.setPath("/json/nodesExt");
        }
    	return results;
    }

	/**
	 * Sends a delete request and waits with nullResponse set, so that a connection that closes
	 * before a complete reply arrives does not raise an error.
	 */
	public void bootstrap() throws Exception
    {
        resetResponse();
        KeyValuePacket requestPacket = new KeyValuePacket(requestBuilder);
        requestPacket.sendDelete(connection);
        waitForResponse(true);	            
    }

	/**
	 * Close the connection to the data node
	 */
	public void close()
	{
		// Does nothing when connect was never called.
		if (connection != null) {
			connection.disconnect();
			connection.dispose();
		}
	}
	
    /**
     * Gives the next reply an empty buffer and a new packet, and must run before each request is
     * sent.
     */
    private void resetResponse() throws Exception
    {
        responseBuilder.reset();
        response = new KeyValuePacket(responseBuilder);
    }

    /**
     * Returns once the packet is complete or the socket reports it is disconnected. When
     * nullResponse is false, a disconnect raises an error, even if the reply had already
     * completed.
     */
    private void waitForResponse(final boolean nullResponse) throws Exception
    {
        // Wait for response message to be fed
        while (!response.isComplete() && connection.isConnected())
        {
            connection.doEvents();
        }
        // A complete reply is not checked here; callers read the status code from response
        // afterwards.
        if (!nullResponse && !connection.isConnected())
        {
        	throw ErrorWrapper.create(
	                new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.TCP).message("Connection to cloud cluster was lost")
	                    .build());
        }
    }
}

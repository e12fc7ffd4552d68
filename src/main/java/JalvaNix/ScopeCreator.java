/*
 * Creates a Couchbase scope in a bucket through the REST API, then waits until the server lists
 * it. execute first checks that no scope of that name exists, sends the POST, then polls the
 * bucket's scope list about every half second until the name appears or the timeout passes, and
 * finally writes a success row. Both checks parse the JSON scope list with this object as row
 * handler, and finish sets the shared scopeFound flag when a row's name equals scopeName.
 */
package JalvaNix;

import java.util.ArrayList;

public class ScopeCreator extends CouchbaseRestClient implements SchemaSource, OptionsAware {
	
	private String scopeName;
    /**
     * Cleared before each JSON read and set by finish, then checked after the read to decide
     * whether the scope is listed.
     */
    private boolean scopeFound = false;

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void execute(RequestContext source) throws PrefixedException {
		configure(source);
		
		requireParameter("CreateScope", "bucket");
		requireParameter("CreateScope", "name");
		
        HttpResponseBuffer response = new HttpResponseBuffer(source);
        
        String bucket = source.getValue("bucket");
        String name = source.getValue("name");
        
        String path = "/pools/default/buckets/" + CouchbaseRestClient.urlEncode(bucket) + "/scopes";
     
        ArrayList paramNames = new ArrayList();
        paramNames.add("name");
        
        ArrayList paramValues = new ArrayList();
        paramValues.add(name);
        
        // Must be set before checkScopeNotExists runs, because finish compares every listed row
        // against it.
        this.scopeName = name;
        
        // validate that the scope does not already exist
        checkScopeNotExists(source, path);
        
        sendRequest("POST", path, paramNames, paramValues, response);
        
		Object sleepSync = new Object();
		
		String scopesPath = "/pools/default/buckets/" + CouchbaseRestClient.urlEncode(source.getValue("bucket")) + "/scopes";
		
		// get timeout value from configuration
		// default is 60 seconds
        int waitTimeout = StringUtil.toInt(source.getValue("Timeout"), 60) * 1000;
        long quitTime = System.currentTimeMillis() + waitTimeout;
        
        // wait until the new scope can be listed
		while (waitTimeout <= 0 || System.currentTimeMillis() <= quitTime)
		{
			HttpResponseBuffer scopeResponse = new HttpResponseBuffer(source);
			scopeResponse.setBuffered(true);
			sendRequest("GET", scopesPath, null, null, scopeResponse);
			
            // Reset on each pass so that only the current listing decides whether the wait ends.
            scopeFound = false;
			
			JsonRowReader handler = new JsonRowReader(source);
			handler.setRowMode(true);
			handler.setHandler(this);
			handler.setStrict(false);
			handler.setPath("/scopes");
			handler.setInput(scopeResponse.getContent());
			handler.read();
			
			if (scopeFound)
				break;
			
			try {
				// Pauses about 500 ms between polls; any exception from the wait is ignored and
				// polling goes on.
				ConcurrentUtil.waitWithTimeout(sleepSync, 500);
			}
			catch(Exception e){
			}
		}
        
        if (!scopeFound)
        	throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.HTTP).code(0).message("Timed out while waiting for scope to be initialized.").build());
        
        // A wildcard column is added to the current row before success is set and the row is
        // committed.
        ColumnDescriptor columns = source.getCurrentRow();
        columns.addColumn("*");
        
        source.put("success", "true");
        source.commitColumn();
	}
	
	private void checkScopeNotExists(RequestContext source, String path) throws PrefixedException {
		HttpResponseBuffer response = new HttpResponseBuffer(source);
        response.setBuffered(true);
        
		try {
			sendRequest("GET", path, null, null, response);
		}
		catch(Exception e) {
			
			// if 'Requested resource not found.' then scope does not exist.
			if (!StringUtil.getMessage(e).contains("Requested resource not found."))
			{
				// all other errors should be thrown
				throw e;
			}
			else {
				return;
			}
		}
		
		// the scopes could be listed, look for one with the given name
		
		scopeFound = false;
		
		JsonRowReader handler = new JsonRowReader(source);
		handler.setRowMode(true);
		handler.setHandler(this);
		handler.setStrict(false);
		handler.setPath("/scopes");
		handler.setInput(response.getContent());
		handler.read();
		
		if (scopeFound)
		{
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.HTTP).code(0).message("Scope with given name already exists").build());
		}
	}

	@Override
	public void finish(RequestContext source) throws PrefixedException {
		ColumnDescriptor columns = source.getCurrentRow();
		
		// scopeName is the receiver, so a row whose name is null simply does not match.
		if (this.scopeName.equals(columns.getValue("name")))
			scopeFound = true;
	}
}

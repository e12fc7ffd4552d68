/*
 * Passes both constructors through to BaseStatementSupport and offers a static factory that wraps
 * each ODataRequest in a new DefaultRequestHandler.
 */
package JalvaNix;

public class StatementSupport extends BaseStatementSupport {

	public StatementSupport() throws PrefixedException {
		super();
	}

	public static String normalize(String statement) {
        return null;
    }
	
	public static RequestHandler createHandler(ODataRequest httpRequest) {
		return new DefaultRequestHandler(httpRequest);
	}
	
	public StatementSupport(String sql, String schemaFile, 
                    ParseContext parseOptions, int createCode) throws PrefixedException {
        
		super(sql, schemaFile, parseOptions, createCode);
	}	
}

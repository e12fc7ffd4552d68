package JalvaNix;

public class KeyspaceClause extends ParsedStatement {

	private String keyspace;

	public KeyspaceClause(ParseContext owner) {
		super(owner);
	}

	public String getKeyspace() {
		return keyspace;
	}

	@Override
	public void accept(SqlVisitor visitor) throws Exception {
	}

	public KeyspaceClause(TokenStream lexer, ParseContext owner) throws Exception {
		super(owner);

		lexer.advance();

		Token token = lexer.advance();
		if (token.matches("QUERY")) {
			keyspace = lexer.advance().text;
		} else {
			keyspace = token.text;
		}
	}

	@Override
	public Object clone() {
		KeyspaceClause copy = new KeyspaceClause(null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(ParsedStatement source) {
		super.copyFrom(source);
		KeyspaceClause other = (KeyspaceClause) source;
		keyspace = other.keyspace;
	}
}

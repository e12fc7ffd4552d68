package JalvaNix;

public class KeyspaceClause extends QueryNode2 {

	private String keyspace;

	public KeyspaceClause(NodeOwner owner) {
		super(owner);
	}

	public String getKeyspace() {
		return keyspace;
	}

	@Override
	public void accept(QueryVisitor visitor) throws Exception {
	}

	public KeyspaceClause(QueryLexer lexer, NodeOwner owner) throws Exception {
		super(owner);

		lexer.nextToken();

		Token token = lexer.nextToken();
		if (token.matches("QUERY")) {
			keyspace = lexer.nextToken().text;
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
	protected void copyFrom(QueryNode2 source) {
		super.copyFrom(source);
		KeyspaceClause other = (KeyspaceClause) source;
		keyspace = other.keyspace;
	}
}

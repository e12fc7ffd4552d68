/*
 * N1QL query options built on a fresh ParserState, whose translator becomes the active one. The
 * translator is also kept in a field so copies carry it, and clone simply delegates to copy.
 */
package JalvaNix;

/**
 * Query options of the N1QL type, using the translator of a new ParserState.
 */
public class N1qlQueryType extends QueryOptions {
	private BaseQueryTranslator queryTranslator;

	public N1qlQueryType() {
		super(new ParserState());
		setTranslator(getState().getTranslator());
	}

	@Override
	public void setTranslator(BaseQueryTranslator translator) {
		this.queryTranslator = translator;
		super.setTranslator(queryTranslator);
	}

	@Override
	public QueryOptions copy() {
		// The new instance gets its own ParserState translator first, which is then replaced by
		// this instance's translator when one is set.
		QueryOptions n = new N1qlQueryType();

		if(queryTranslator != null){
			n.setTranslator(queryTranslator);
		}

		return n;
	}

	@Override
	public String getType() {
		return "N1QL";
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}

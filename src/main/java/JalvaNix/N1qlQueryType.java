package JalvaNix;

/**
 * Query options of the N1QL type, using the translator of a new ParserState.
 */
public class N1qlQueryType extends QueryOptions {
	private BaseQueryTranslator context;

	public N1qlQueryType() {
		super(new ParserState());
		setContext(getState().getTranslator());
	}

	@Override
	public void setContext(BaseQueryTranslator translator) {
		this.context = translator;
		super.setContext(context);
	}

	@Override
	public QueryOptions copy() {
		QueryOptions n = new N1qlQueryType();

		if(context != null){
			n.setContext(context);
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

package JalvaNix;

public class RemainingText extends QueryNode2 {

	private String text;

	public RemainingText(NodeOwner owner) {
		super(owner);
	}

	public RemainingText(QueryLexer lexer, NodeOwner owner) throws Exception {
		super(owner);

		String rest = lexer.getSource().substring(lexer.getPosition());
		text = rest.trim();

		lexer.setPosition(lexer.getPosition() + rest.length());
	}

	@Override
	public void accept(QueryVisitor visitor) throws Exception {
	}

	@Override
	public Object clone() {
		RemainingText copy = new RemainingText(null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(QueryNode2 source) {
		super.copyFrom(source);

		RemainingText other = (RemainingText) source;
		text = other.text;
	}

	public String getText() {
		return text;
	}
}

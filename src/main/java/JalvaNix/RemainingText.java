package JalvaNix;

public class RemainingText extends ParsedStatement {

	private String text;

	public RemainingText(ParseContext owner) {
		super(owner);
	}

	public RemainingText(TokenStream lexer, ParseContext owner) throws Exception {
		super(owner);

		String rest = lexer.getSource().substring(lexer.position());
		text = rest.trim();

		lexer.reset(lexer.position() + rest.length());
	}

	@Override
	public void accept(SqlVisitor visitor) throws Exception {
	}

	@Override
	public Object clone() {
		RemainingText copy = new RemainingText(null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(ParsedStatement source) {
		super.copyFrom(source);

		RemainingText other = (RemainingText) source;
		text = other.text;
	}

	public String getText() {
		return text;
	}
}

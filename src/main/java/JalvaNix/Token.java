package JalvaNix;

public class Token {
    public static final Token OPEN_PAREN = new Token(TokenType.Symbol, "(");
    public static final Token CLOSE_PAREN = new Token(TokenType.Symbol, ")");

    public final TokenType type;
    public final String text;
    // true for identifiers written in [], "" or `` quotes: never a keyword
    public final boolean quoted;

    public Token(TokenType type, String text) {
        this(type, text, false);
    }

    public Token(TokenType type, String text, boolean quoted) {
        this.type = type;
        this.text = text;
        this.quoted = quoted;
    }

    public boolean matches(String s) {
        return !quoted && type != TokenType.Literal && text != null && text.equalsIgnoreCase(s);
    }

    public boolean is(String s) {
        return matches(s);
    }

    public boolean isEnd() {
        return type == TokenType.End;
    }

    public boolean startsExpression() {
        return type == TokenType.Parameter || matches("(") || matches("-") || matches("+");
    }

    public boolean isName() {
        return type == TokenType.Identifier || (type == TokenType.Keyword && !SqlParserUtil.isReserved(text));
    }

    @Override
    public String toString() {
        return text;
    }
}

package JalvaNix;

public class Token {
    public static final Token OPEN_PAREN = new Token(TokenType.Symbol, "(");
    public static final Token CLOSE_PAREN = new Token(TokenType.Symbol, ")");

    public final TokenType type;
    public final String text;

    public Token(TokenType type, String text) {
        this.type = type;
        this.text = text;
    }

    public boolean matches(String s) {
        return text != null && text.equalsIgnoreCase(s);
    }

    public boolean is(String s) {
        return matches(s);
    }

    public boolean isEnd() {
        return type == TokenType.End;
    }

    public boolean startsExpression() {
        throw new UnsupportedOperationException();
    }
}

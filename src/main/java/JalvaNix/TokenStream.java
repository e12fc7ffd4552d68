package JalvaNix;

public class TokenStream {
    private static final String[] TWO_CHAR_OPERATORS = { "<=", ">=", "<>", "!=", "||" };

    private final String source;
    private final SyntaxRules rules = SyntaxRules.DEFAULT;
    private int position;
    private int peekedAt = -1;
    private int peekedStart;
    private int peekedEnd;
    private Token peeked;

    public TokenStream(String source) {
        this.source = source == null ? "" : source;
    }

    public String getSource() {
        return source;
    }

    public int position() {
        return position;
    }

    public void reset(int newPosition) {
        position = newPosition;
    }

    public Token advance() throws PrefixedException {
        Token token = peek();
        position = peekedEnd;
        return token;
    }

    public Token peek() throws PrefixedException {
        if (peekedAt != position) {
            peeked = scan();
            peekedAt = position;
        }
        return peeked;
    }

    public Token expect(String text) throws PrefixedException {
        Token token = peek();
        if (!token.matches(text)) {
            throw error(Messages.format("Expected '{0}' but found '{1}'.", text, token.isEnd() && token.text.isEmpty() ? "end of statement" : token.text));
        }
        return advance();
    }

    public boolean isAtEnd() throws PrefixedException {
        Token token = peek();
        return token.isEnd() && token.text.isEmpty();
    }

    // The error names the start of the next token
    public PrefixedException error(String message) {
        return ErrorWrapper.create(new ErrorDetails(ErrorCategory.SQL,
            Messages.format("{0} (position {1})", message, peekedAt == position ? peekedStart : position)));
    }

    // Reads the token that starts at or after the current position; sets peekedEnd
    private Token scan() throws PrefixedException {
        int i = skipBlanks(position);
        int n = source.length();
        peekedStart = i;
        if (i >= n) {
            peekedEnd = i;
            return new Token(TokenType.End, "");
        }
        char c = source.charAt(i);
        if (c == ';') {
            peekedEnd = i + 1;
            return new Token(TokenType.End, ";");
        }
        if (c == '\'') {
            return scanString(i);
        }
        if (c == '[' || contains(rules.getQuoteChars(), c)) {
            char close = c == '[' ? ']' : c;
            StringBuilder sb = new StringBuilder();
            int j = i + 1;
            while (true) {
                if (j >= n) {
                    throw errorAt(i, "Unterminated quoted identifier.");
                }
                char d = source.charAt(j++);
                if (d == close) {
                    if (j < n && source.charAt(j) == close) {
                        sb.append(close);
                        j++;
                        continue;
                    }
                    break;
                }
                sb.append(d);
            }
            peekedEnd = j;
            return new Token(TokenType.Identifier, sb.toString(), true);
        }
        if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(source.charAt(i + 1)))) {
            int j = i;
            while (j < n && Character.isDigit(source.charAt(j))) j++;
            if (j < n && source.charAt(j) == '.') {
                j++;
                while (j < n && Character.isDigit(source.charAt(j))) j++;
            }
            if (j < n && (source.charAt(j) == 'e' || source.charAt(j) == 'E')) {
                int k = j + 1;
                if (k < n && (source.charAt(k) == '+' || source.charAt(k) == '-')) k++;
                if (k < n && Character.isDigit(source.charAt(k))) {
                    j = k;
                    while (j < n && Character.isDigit(source.charAt(j))) j++;
                }
            }
            peekedEnd = j;
            return new Token(TokenType.Number, source.substring(i, j));
        }
        for (String special : rules.getSpecialTokens()) {
            if (source.startsWith(special, i)) {
                int j = i + special.length();
                if (special.equals("@")) {
                    while (j < n && isNameChar(source.charAt(j))) j++;
                    if (j == i + 1) {
                        throw errorAt(i, "Expected a parameter name after '@'.");
                    }
                }
                peekedEnd = j;
                return new Token(TokenType.Parameter, source.substring(i, j));
            }
        }
        if (Character.isLetter(c) || c == '_' || c == '#' || c == '$') {
            int j = i + 1;
            while (j < n && isNameChar(source.charAt(j))) j++;
            String word = source.substring(i, j);
            for (String prefix : rules.getLiteralPrefixes()) {
                if (prefix.equalsIgnoreCase(word) && j < n && source.charAt(j) == '\'') {
                    return scanString(j);
                }
            }
            peekedEnd = j;
            String upper = word.toUpperCase();
            if (upper.equals("NULL")) {
                return new Token(TokenType.Null, word);
            } else if (upper.equals("TRUE") || upper.equals("FALSE")) {
                return new Token(TokenType.Bool, word);
            }
            return new Token(SqlParserUtil.isKeyword(upper) ? TokenType.Keyword : TokenType.Identifier, word);
        }
        if (rules.getOperatorChars().indexOf(c) >= 0) {
            for (String op : TWO_CHAR_OPERATORS) {
                if (source.startsWith(op, i)) {
                    peekedEnd = i + 2;
                    return new Token(TokenType.Symbol, op);
                }
            }
        }
        peekedEnd = i + 1;
        return new Token(TokenType.Symbol, String.valueOf(c));
    }

    private Token scanString(int start) throws PrefixedException {
        StringBuilder sb = new StringBuilder();
        int n = source.length();
        int j = start + 1;
        while (true) {
            if (j >= n) {
                throw errorAt(start, "Unterminated string literal.");
            }
            char d = source.charAt(j++);
            if (d == '\'') {
                if (j < n && source.charAt(j) == '\'') {
                    sb.append('\'');
                    j++;
                    continue;
                }
                break;
            }
            sb.append(d);
        }
        peekedEnd = j;
        return new Token(TokenType.Literal, sb.toString());
    }

    private int skipBlanks(int i) {
        int n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (source.startsWith("--", i)) {
                int eol = source.indexOf('\n', i);
                i = eol < 0 ? n : eol + 1;
            } else if (source.startsWith("/*", i)) {
                int end = source.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else {
                break;
            }
        }
        return i;
    }

    private PrefixedException errorAt(int at, String message) {
        return ErrorWrapper.create(new ErrorDetails(ErrorCategory.SQL,
            Messages.format("{0} (position {1})", message, at)));
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
    }

    private static boolean contains(char[] chars, char c) {
        for (char x : chars) {
            if (x == c) return true;
        }
        return false;
    }
}

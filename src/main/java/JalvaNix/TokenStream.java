package JalvaNix;

public class TokenStream {
    private final String source;
    private int position;

    public TokenStream(String source) {
        this.source = source;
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
        throw new UnsupportedOperationException();
    }

    public Token peek() throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public Token expect(String text) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public boolean isAtEnd() throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public PrefixedException error(String message) {
        return ErrorWrapper.create(new ErrorDetails(ErrorCategory.SQL, message));
    }
}

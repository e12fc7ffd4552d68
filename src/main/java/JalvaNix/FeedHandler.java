package JalvaNix;

public class FeedHandler {
    private ODataRequest request;
    private String errorCode;
    private String errorMessage;

    public FeedHandler(ODataRequest request) {
        this.request = request;
    }

    public void append(String text) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

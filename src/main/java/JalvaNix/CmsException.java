package JalvaNix;

public class CmsException extends RuntimeException {
    private final int code;

    public CmsException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CmsException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

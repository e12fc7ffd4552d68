package JalvaNix;

import java.io.IOException;

public class CryptoIOException extends IOException {
    private final int code;

    public CryptoIOException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

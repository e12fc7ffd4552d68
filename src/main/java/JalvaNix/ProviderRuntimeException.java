package JalvaNix;

public class ProviderRuntimeException extends RuntimeException {
    public ProviderRuntimeException(CmsException cause) {
        super(cause.getMessage(), cause);
    }
}

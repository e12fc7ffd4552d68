package JalvaNix;

public interface ClosableResource {
    void close() throws Exception;
}

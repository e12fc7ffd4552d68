package JalvaNix;

public interface DataHandler {
    boolean onData(byte[] data, int offset, int length) throws Exception;
}

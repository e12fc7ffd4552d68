package JalvaNix;

public interface CharDataHandler {
    void writeChars(char[] data, int offset, int length) throws Exception;
}

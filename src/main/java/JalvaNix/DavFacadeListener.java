package JalvaNix;

public interface DavFacadeListener {
    void onStatus(int code, String responseLine);
    void onBytes(byte[] bytes);
    void onEntry(int read, String written, int skipped, String owner, String group, String timeStamp, int numSuccess);
}

package JalvaNix;

public class ResultKey {
    private final String key;

    public ResultKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

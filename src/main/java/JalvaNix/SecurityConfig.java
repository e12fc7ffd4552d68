package JalvaNix;

public class SecurityConfig {
    public String configure(String setting) {
        throw new UnsupportedOperationException();
    }

    public void setMode(int mode) {
        throw new UnsupportedOperationException();
    }
}

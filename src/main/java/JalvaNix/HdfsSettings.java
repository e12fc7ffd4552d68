package JalvaNix;

public interface HdfsSettings {
    String getPrincipal();
    void setPrincipal(String value);
    int getAuthMechanism();
    void setAuthMechanism(int value);
    String getUsername();
    void setUsername(String value);
    String getBasePath();
    void setBasePath(String value);
    String getPassword();
    void setPassword(String value);
}

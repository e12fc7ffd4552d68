package JalvaNix;

public class ClusterNode {
    public String host;
    public String mgmtPort;
    public String mgmtSslPort;
    public String n1qlPort;
    public String n1qlSslPort;
    public String analyticsPort;
    public String analyticsSslPort;
}

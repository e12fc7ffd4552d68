package JalvaNix;

public class TcpClient {
    private String host;
    private int port;
    private DataHandler dataHandler;
    private int timeout;
    private String clientId;
    private Logger logger;
    private String sslStartMode;
    private int sslProtocols;
    private String serverCertificate;
    private String firewallHost;
    private int firewallPort;
    private String firewallUser;
    private String firewallPassword;
    private int firewallType;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void applySettings(ConnectionInfo settings) {
        throw new UnsupportedOperationException();
    }

    public void setSslStartMode(String sslStartMode) {
        this.sslStartMode = sslStartMode;
    }

    public void setSslProtocols(int sslProtocols) {
        this.sslProtocols = sslProtocols;
    }

    public void setServerCertificate(String serverCertificate) {
        this.serverCertificate = serverCertificate;
    }

    public String config(String setting) {
        throw new UnsupportedOperationException();
    }

    public void setFirewallHost(String firewallHost) {
        this.firewallHost = firewallHost;
    }

    public void setFirewallPort(int firewallPort) {
        this.firewallPort = firewallPort;
    }

    public void setFirewallUser(String firewallUser) {
        this.firewallUser = firewallUser;
    }

    public void setFirewallPassword(String firewallPassword) {
        this.firewallPassword = firewallPassword;
    }

    public void setFirewallType(int firewallType) {
        this.firewallType = firewallType;
    }

    public void setConnected(boolean connected) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void startSsl() throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean isConnected() {
        throw new UnsupportedOperationException();
    }

    public void send(byte[] data) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void doEvents() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void disconnect() {
        throw new UnsupportedOperationException();
    }

    public void dispose() {
        throw new UnsupportedOperationException();
    }
}

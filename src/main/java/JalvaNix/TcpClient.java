package JalvaNix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A TCP connection whose received data is handed to a DataHandler by doEvents; TLS on request (startSsl), and
 * optionally through a firewall: 1 HTTP CONNECT tunnel, 2 SOCKS4, 3 SOCKS5
 */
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
    private HashMap<String, String> settings = new HashMap<String, String>();
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private final byte[] readBuffer = new byte[16384];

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

    public String getClientId() {
        return clientId;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void applySettings(ClusterConnection.Settings settings) {
        // the connection settings this socket uses come through the setters ClusterConnection calls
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
        return StringUtil.config(settings, setting);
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
        if (!connected) {
            disconnect();
            return;
        }
        boolean direct = firewallType == 0 || StringUtil.isNullOrEmpty(firewallHost);
        String toHost = direct ? host : firewallHost;
        int toPort = direct ? port : firewallPort > 0 ? firewallPort : firewallType == 1 ? 80 : 1080;
        if (logger != null) {
            logger.log(3, LogCategory.CONNECTION, "Connecting to {0}:{1}", toHost, toPort);
        }
        socket = new Socket();
        try {
            socket.setSoTimeout(timeout * 1000);
            socket.connect(new InetSocketAddress(toHost, toPort), timeout * 1000);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            if (!direct) {
                openFirewall(new DataInputStream(input));
            }
        } catch (IOException x) {
            disconnect();
            throw ErrorWrapper.wrap(x, ErrorCategory.TCP);
        }
    }

    private void openFirewall(DataInputStream in) throws Exception {
        if (firewallType == 1) {
            String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n";
            if (!StringUtil.isNullOrEmpty(firewallUser)) {
                request += "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(
                        StringUtil.getBytes(firewallUser + ":" + StringUtil.defaultIfNull(firewallPassword, ""))) + "\r\n";
            }
            send(StringUtil.getBytes(request + "\r\n"));
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                head.append((char) in.readUnsignedByte());
            }
            String status = head.substring(0, head.indexOf("\r\n"));
            if (!status.matches("HTTP/\\S+ 200\\b.*")) {
                throw new PrefixedException(ErrorCategory.TCP.name(), "Firewall error: " + status);
            }
        } else if (firewallType == 2) {
            PacketBuffer request = new PacketBuffer();
            request.appendByte(4);
            request.appendByte(1);
            request.writeShort(port);
            request.write(InetAddress.getByName(host).getAddress());
            request.write(StringUtil.getBytes(StringUtil.defaultIfNull(firewallUser, "")));
            request.appendByte(0);
            send(request.toByteArray());
            byte[] reply = new byte[8];
            in.readFully(reply);
            if (reply[1] != 90) {
                throw new PrefixedException(ErrorCategory.TCP.name(), "Firewall error: SOCKS4 request rejected (" + (reply[1] & 0xFF) + ")");
            }
        } else {
            boolean login = !StringUtil.isNullOrEmpty(firewallUser);
            send(login ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
            int method = in.readUnsignedShort() & 0xFF;
            if (method == 2 && login) {
                PacketBuffer auth = new PacketBuffer();
                byte[] user = StringUtil.getBytes(firewallUser);
                byte[] password = StringUtil.getBytes(StringUtil.defaultIfNull(firewallPassword, ""));
                auth.appendByte(1);
                auth.appendByte(user.length);
                auth.write(user);
                auth.appendByte(password.length);
                auth.write(password);
                send(auth.toByteArray());
                if ((in.readUnsignedShort() & 0xFF) != 0) {
                    throw new PrefixedException(ErrorCategory.TCP.name(), "Firewall error: SOCKS5 authentication failed");
                }
            } else if (method != 0) {
                throw new PrefixedException(ErrorCategory.TCP.name(), "Firewall error: no acceptable SOCKS5 authentication method");
            }
            PacketBuffer request = new PacketBuffer();
            byte[] name = StringUtil.getBytes(host);
            request.write(new byte[] { 5, 1, 0, 3, (byte) name.length });
            request.write(name);
            request.writeShort(port);
            send(request.toByteArray());
            byte[] reply = new byte[4];
            in.readFully(reply);
            if (reply[1] != 0) {
                throw new PrefixedException(ErrorCategory.TCP.name(), "Firewall error: SOCKS5 request rejected (" + reply[1] + ")");
            }
            in.readFully(new byte[(reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.readUnsignedByte()) + 2]);
        }
    }

    public void startSsl() throws Exception {
        TrustManagerFactory trust = null;
        if (!StringUtil.isNullOrEmpty(serverCertificate)) {
            // the certificate itself (PEM) or the file that holds it
            File file = new File(serverCertificate);
            byte[] cert = file.isFile() ? Files.readAllBytes(file.toPath()) : StringUtil.getBytes(serverCertificate);
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
            trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust == null ? null : trust.getTrustManagers(), null);
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
        SSLParameters parameters = ssl.getSSLParameters();
        if (trust == null) {
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
        }
        if (sslProtocols > 0) {
            ArrayList<String> protocols = new ArrayList<String>();
            String[] names = { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
            for (int i = 0; i < names.length; i++) {
                if ((sslProtocols & (0xC0 << (2 * i))) != 0) {
                    protocols.add(names[i]);
                }
            }
            parameters.setProtocols(protocols.toArray(new String[0]));
        }
        ssl.setSSLParameters(parameters);
        try {
            ssl.startHandshake();
        } catch (IOException x) {
            disconnect();
            throw ErrorWrapper.wrap(x, ErrorCategory.TCP);
        }
        socket = ssl;
        input = ssl.getInputStream();
        output = ssl.getOutputStream();
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void send(byte[] data) throws Exception {
        output.write(data);
        output.flush();
    }

    public void doEvents() throws Exception {
        if (socket == null) {
            return;
        }
        int n;
        try {
            n = input.read(readBuffer);
        } catch (IOException x) {
            disconnect();
            throw ErrorWrapper.wrap(x, ErrorCategory.TCP);
        }
        if (n < 0) {
            disconnect();
        } else if (dataHandler != null) {
            dataHandler.onData(readBuffer, 0, n);
        }
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException x) {
            // already closed
        }
        socket = null;
    }

    public void dispose() {
        disconnect();
        dataHandler = null;
    }
}

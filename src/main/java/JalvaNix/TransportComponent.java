package JalvaNix;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** TCP (TLS in secure mode) connection; a reader thread hands what arrives to receiveFrame. */
public class TransportComponent {
    protected final Object parent;
    protected final Object owner;
    private boolean secureMode;
    private int timeout;
    private int sendOffset;
    private boolean connected;
    private String localHost = "";
    private int localPort;
    private String remoteHost = "";
    private int remotePort;
    private Socket socket;
    private boolean paused;

    public TransportComponent(Object parent, Object owner) {
        this.parent = parent;
        this.owner = owner;
    }

    public void setSecureMode(boolean secureMode) {
        this.secureMode = secureMode;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setSendOffset(int sendOffset) {
        this.sendOffset = sendOffset;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setLocalBinding(String host) {
        this.localHost = host;
    }

    public void setLocalBinding(int port) {
        this.localPort = port;
    }

    public void setRemoteHost(String host) {
        this.remoteHost = host;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemotePort(int port) {
        this.remotePort = port;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getRemoteAddress() {
        return socket == null ? remoteHost : socket.getInetAddress().getHostAddress();
    }

    public void send(byte[] data, int offset, int length) {
        if (!connected) {
            throw new CmsException(107, "Not connected.");
        }
        try {
            socket.getOutputStream().write(data, offset + sendOffset, length - sendOffset);
        } catch (IOException e) {
            throw new CmsException(e, 108, "Send failed: " + e.getMessage());
        }
    }

    public void setConnected(boolean connect) {
        if (connect == connected) {
            return;
        }
        if (!connect) {
            close(false);
            return;
        }
        try {
            Socket s = secureMode ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            if (secureMode) {
                // the certificate must name the remote host
                SSLParameters parameters = ((SSLSocket) s).getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) s).setSSLParameters(parameters);
            }
            if (localHost.length() > 0 || localPort > 0) {
                s.bind(new InetSocketAddress(localHost.length() > 0 ? localHost : "0.0.0.0", localPort));
            }
            s.connect(new InetSocketAddress(remoteHost, remotePort), timeout * 1000);
            socket = s;
            connected = true;
        } catch (IOException e) {
            throw new CmsException(e, 101, "Cannot connect to " + remoteHost + ":" + remotePort + ": " + e.getMessage());
        }
        Thread reader = new Thread(() -> readLoop(socket), "TransportComponent reader");
        reader.setDaemon(true);
        reader.start();
        reportStatus("Connected to " + remoteHost + ":" + remotePort);
    }

    private void readLoop(Socket s) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = s.getInputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                synchronized (this) {
                    while (paused && socket == s) {
                        wait();
                    }
                }
                receiveFrame(java.util.Arrays.copyOf(buffer, n), false);
            }
            if (socket == s) {
                close(false);
            }
        } catch (IOException | InterruptedException e) {
            if (socket == s) {
                reportError(102, e.getMessage());
                close(true);
            }
        }
    }

    private synchronized void close(boolean abort) {
        if (socket != null) {
            try {
                if (abort) {
                    socket.setSoLinger(true, 0);
                }
                socket.close();
            } catch (IOException e) {
                reportError(102, e.getMessage());
            }
            socket = null;
            connected = false;
            notifyAll();
            reportStatus("Disconnected from " + remoteHost + ":" + remotePort);
        }
    }

    public synchronized void setReceiveState(boolean paused, boolean flush) {
        this.paused = paused;
        notifyAll();
    }

    public void startSession() {
        setConnected(true);
    }

    public void finishSession() {
        close(false);
    }

    public void abort() {
        close(true);
    }

    public void receiveFrame(byte[] data, boolean broadcast) {
    }

    public void reportError(int code, String message) {
    }

    public void reportStatus(String message) {
    }
}

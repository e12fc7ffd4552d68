package JalvaNix;

public class KeyValuePacket {
    public static final byte[] PLAIN_MECHANISM = StringUtil.getBytes("PLAIN");
    public static final byte[] INITIAL_CHALLENGE = new byte[0];

    private PacketBuffer buffer;

    public KeyValuePacket(PacketBuffer buffer) {
        this.buffer = buffer;
    }

    public void sendHello(TcpClient client) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void sendSaslListMechs(TcpClient client) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void sendSaslAuth(TcpClient client, byte[] mechanism, byte[] challenge) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void sendSaslAuthOp(TcpClient client, byte[] mechanism, byte[] challenge) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void sendGetConfig(TcpClient client) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void sendDelete(TcpClient client) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void feed(byte[] data, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    public boolean isComplete() {
        throw new UnsupportedOperationException();
    }

    public int getStatusCode() {
        throw new UnsupportedOperationException();
    }

    public byte[] getValue() {
        throw new UnsupportedOperationException();
    }
}

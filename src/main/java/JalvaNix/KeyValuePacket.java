package JalvaNix;

import java.util.Arrays;

/**
 * A request or response of the memcached binary protocol that a Couchbase data node speaks (24-byte header, then
 * extras, key and value)
 */
public class KeyValuePacket {
    public static final byte[] PLAIN_MECHANISM = StringUtil.getBytes("PLAIN");
    public static final byte[] INITIAL_CHALLENGE = new byte[0];

    private static final int HEADER_SIZE = 24;
    private static final int HELLO = 0x1f;
    private static final int SASL_LIST_MECHS = 0x20;
    private static final int SASL_AUTH = 0x21;
    private static final int SASL_STEP = 0x22;
    private static final int GET_CLUSTER_CONFIG = 0xb5;

    private PacketBuffer buffer;

    public KeyValuePacket(PacketBuffer buffer) {
        this.buffer = buffer;
    }

    public void sendHello(TcpClient client) throws Exception {
        send(client, HELLO, StringUtil.getBytes(StringUtil.defaultIfNull(client.getClientId(), "")), INITIAL_CHALLENGE);
    }

    public void sendSaslListMechs(TcpClient client) throws Exception {
        send(client, SASL_LIST_MECHS, INITIAL_CHALLENGE, INITIAL_CHALLENGE);
    }

    public void sendSaslAuth(TcpClient client, byte[] mechanism, byte[] challenge) throws Exception {
        send(client, SASL_AUTH, mechanism, challenge);
    }

    public void sendSaslAuthOp(TcpClient client, byte[] mechanism, byte[] challenge) throws Exception {
        send(client, SASL_STEP, mechanism, challenge);
    }

    public void sendGetConfig(TcpClient client) throws Exception {
        send(client, GET_CLUSTER_CONFIG, INITIAL_CHALLENGE, INITIAL_CHALLENGE);
    }

    public void sendDelete(TcpClient client) throws Exception {
        throw new UnsupportedOperationException();
    }

    private void send(TcpClient client, int opcode, byte[] key, byte[] value) throws Exception {
        buffer.reset();
        buffer.appendByte(0x80); // request magic
        buffer.appendByte(opcode);
        buffer.writeShort(key.length);
        buffer.appendByte(0); // extras length
        buffer.appendByte(0); // data type
        buffer.writeShort(0); // vbucket
        buffer.writeInt(key.length + value.length);
        buffer.writeInt(0); // opaque
        buffer.writeInt(0); // cas
        buffer.writeInt(0);
        buffer.write(key);
        buffer.write(value);
        client.send(buffer.toByteArray());
    }

    public void feed(byte[] data, int offset, int length) {
        buffer.write(data, offset, length);
    }

    public boolean isComplete() {
        return buffer.count >= HEADER_SIZE && buffer.count >= HEADER_SIZE + number(8, 4);
    }

    public int getStatusCode() {
        return number(6, 2);
    }

    public byte[] getValue() {
        return Arrays.copyOfRange(buffer.data, HEADER_SIZE + number(4, 1) + number(2, 2), HEADER_SIZE + number(8, 4));
    }

    private int number(int offset, int length) {
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = (value << 8) | (buffer.data[i] & 0xFF);
        }
        return value;
    }
}

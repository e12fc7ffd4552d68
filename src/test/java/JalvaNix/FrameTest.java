package JalvaNix;

import static org.junit.Assert.*;

import org.junit.Test;

/** QUIC variable-length integers and frames, the HTTP/3 DATA frame, and the binary frames over PacketBuffer. */
public class FrameTest {
    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    void assertFails(Runnable call) {
        try {
            call.run();
            fail();
        } catch (CmsException e) {
            // expected
        }
    }

    @Test
    public void varIntsAsInRfc9000AppendixA1() {
        long[] values = {151288809941952652L, 494878333L, 15293L, 37L};
        byte[][] encoded = {bytes(0xc2, 0x19, 0x7c, 0x5e, 0xff, 0x14, 0xe8, 0x8c), bytes(0x9d, 0x7f, 0x3e, 0x7d), bytes(0x7b, 0xbd), bytes(0x25)};
        for (int i = 0; i < values.length; i++) {
            VarIntBuffer out = new VarIntBuffer();
            out.writeVarInt(values[i]);
            assertArrayEquals(encoded[i], out.toByteArray());
            assertEquals(encoded[i].length, VarIntBuffer.varIntLength(values[i]));
            int[] size = new int[1];
            assertEquals(values[i], new VarIntBuffer(encoded[i]).readVarInt(size));
            assertEquals(encoded[i].length, size[0]);
        }
        assertEquals(37L, new VarIntBuffer(bytes(0x40, 0x25)).readVarLong());
        assertEquals(0x3FFFFFFFL, new VarIntBuffer(bytes(0xbf, 0xff, 0xff, 0xff)).readVarLong());

        VarIntBuffer pair = new VarIntBuffer();
        pair.writeVarPair(7, 15293);
        pair.writeVarBytes(bytes(1, 2));
        assertArrayEquals(bytes(0x07, 0x02, 0x7b, 0xbd, 0x02, 1, 2), pair.toByteArray());
        VarIntBuffer in = new VarIntBuffer(pair.toByteArray());
        assertEquals(7L, in.readVarLong());
        assertEquals(15293L, in.readCheckedVarInt());
        assertFails(() -> new VarIntBuffer(bytes(0x01, 0x7b, 0xbd)).readCheckedVarInt());
        assertFails(() -> VarIntBuffer.varIntLength(-1));
        assertFails(() -> new VarIntBuffer().writeVarInt(0x4000000000000000L));
        assertFails(() -> new VarIntBuffer(bytes(0x40)).readVarLong());
    }

    @Test
    public void retireConnectionIdAndHttp3DataFrames() {
        RetireConnectionIdFrame retire = new RetireConnectionIdFrame();
        retire.sequenceNumber = 494878333L;
        VarIntBuffer out = new VarIntBuffer();
        retire.writeFields(out);
        assertArrayEquals(bytes(0x19, 0x9d, 0x7f, 0x3e, 0x7d), out.toByteArray());
        VarIntBuffer in = new VarIntBuffer(out.toByteArray());
        assertEquals(0x19L, in.readVarLong());
        RetireConnectionIdFrame read = new RetireConnectionIdFrame();
        read.readFields(in);
        assertEquals(494878333L, read.sequenceNumber);

        Http3Data data = new Http3Data();
        data.setPayload("hi".getBytes());
        VarIntBuffer frame = new VarIntBuffer();
        data.write(frame);
        assertArrayEquals(bytes(0x00, 0x02, 'h', 'i'), frame.toByteArray());
        VarIntBuffer source = new VarIntBuffer(frame.toByteArray());
        assertEquals(0L, source.readVarLong());
        Http3Data parsed = new Http3Data();
        parsed.read(source);
        assertArrayEquals("hi".getBytes(), parsed.getPayload());
        assertEquals("[Http3.Data] Length(2), Payload(6869)", parsed.toString());
        assertFails(() -> new Http3Data().read(new VarIntBuffer(bytes(0x05, 'h'))));
    }

    @Test
    public void paddedAndFlaggedFramesToBytesAndBack() {
        byte[] padded = bytes(0, 0, 0, 5, 0, 0x08, 0, 3, 2, 'h', 'i', 0, 0);
        PaddedDataFrame frame = new PaddedDataFrame();
        frame.parse(padded);
        assertTrue(frame.isPadded());
        assertEquals(2, frame.getPadLength());
        assertArrayEquals("hi".getBytes(), frame.getData());
        assertEquals(3, frame.getId());
        assertArrayEquals(padded, frame.toBytes());

        PaddedDataFrame plain = new PaddedDataFrame();
        plain.setData("xhiy".getBytes(), 1, 2);
        plain.setId(9);
        byte[] wire = plain.toBytes();
        assertArrayEquals(bytes(0, 0, 0, 2, 0, 0, 0, 9, 'h', 'i'), wire);
        PaddedDataFrame back = new PaddedDataFrame();
        back.parse(wire);
        assertFalse(back.isPadded());
        assertArrayEquals("hi".getBytes(), back.getData());
        back.setPadded();
        assertEquals(0x08, back.getFlags());
        assertFails(() -> new PaddedDataFrame().parse(bytes(0, 0, 0, 2, 0, 0x08, 0, 1, 5, 0)));

        FlaggedPayload ping = new FlaggedPayload();
        ping.setAck();
        ping.setId(1);
        ping.setOpaqueData(bytes(1, 2, 3, 4, 5, 6, 7, 8));
        byte[] pingWire = ping.toBytes();
        assertArrayEquals(bytes(0, 0, 0, 8, 6, 1, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8), pingWire);
        FlaggedPayload pong = new FlaggedPayload();
        pong.parse(pingWire);
        assertTrue(pong.isAck());
        assertEquals(6, pong.getType());
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), pong.getOpaqueData());
        assertFails(() -> new Packet().parse(bytes(0, 0, 0, 9, 6, 1, 0, 1, 1)));
    }

    @Test
    public void packetIdAbove32767RoundTrips() {
        Packet packet = new Packet();
        packet.setId(40000);
        Packet back = new Packet();
        back.parse(packet.toBytes());
        assertEquals(40000, back.getId());
    }
}

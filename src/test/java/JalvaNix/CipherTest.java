package JalvaNix;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class CipherTest {

    private static byte[] opensslRc4(byte[] key, byte[] data) throws Exception {
        Process p = new ProcessBuilder("openssl", "enc", "-rc4", "-K", CmsUtil.toHex(key), "-provider", "legacy",
                "-provider", "default").start();
        p.getOutputStream().write(data);
        p.getOutputStream().close();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return out;
    }

    // RC4 encryptor against openssl's legacy provider, fed in two steps; the decryptor undoes it.
    @Test
    public void rc4MatchesOpenssl() throws Exception {
        boolean enabled = FeatureFlags.enableRc4;
        FeatureFlags.enableRc4 = true;
        try {
            Rc4CipherSpec spec = new Rc4CipherSpec();
            spec.generateKey();
            spec.generateIv();
            assertEquals(16, spec.key.length);
            assertEquals(8, spec.iv.length);
            byte[] data = new byte[5000];
            new Random(8).nextBytes(data);

            CipherEngine enc = spec.createEncryptor(spec.key, spec.iv);
            assertEquals(1, enc.getBlockSize());
            byte[] out = new byte[5000];
            int n = enc.transformInto(data, 0, 1234, out, 0);
            byte[] rest = enc.transformFinal(data, 1234, data.length - 1234);
            System.arraycopy(rest, 0, out, n, rest.length);
            assertArrayEquals(opensslRc4(spec.key, data), out);
            assertArrayEquals(data, spec.createDecryptor(spec.key, spec.iv).transformFinal(out, 0, out.length));

            // with a dropped key stream the output is the tail of the plain key stream's output
            spec.discardCount = 768;
            byte[] dropped = spec.createEncryptor(spec.key, null).transformFinal(data, 0, data.length);
            byte[] plain = opensslRc4(spec.key, CmsUtil.concat(new byte[768], data));
            assertArrayEquals(Arrays.copyOfRange(plain, 768, plain.length), dropped);
        } finally {
            FeatureFlags.enableRc4 = enabled;
        }
        try {
            new Rc4CipherSpec().createEncryptor(new byte[16], null);
            fail();
        } catch (CryptoException ex) {
            assertEquals("RC4 is deprecated.", ex.getMessage());
        }
    }

    // RC4 keys under 40 bits, allowed with allowShortKeys: the published vector for key "Key".
    @Test
    public void rc4ShortKey() throws Exception {
        boolean enabled = FeatureFlags.enableRc4, shortKeys = FeatureFlags.allowShortKeys;
        FeatureFlags.enableRc4 = FeatureFlags.allowShortKeys = true;
        try {
            byte[] out = new Rc4CipherSpec().createEncryptor("Key".getBytes(), null).transformFinal("Plaintext".getBytes(), 0, 9);
            assertEquals("bbf316e8d940af0ad3", CmsUtil.toHex(out));
        } finally {
            FeatureFlags.enableRc4 = enabled;
            FeatureFlags.allowShortKeys = shortKeys;
        }
    }

    // The IDEA block primitive: the published vector of Lai and Massey, then the provider's IDEA on random keys.
    @Test
    public void ideaBlockAgainstVectors() throws Exception {
        byte[] key = CmsUtil.convert(8, CmsUtil.toBytes("00010002000300040005000600070008"));
        byte[] block = CmsUtil.convert(8, CmsUtil.toBytes("0000000100020003"));
        short[] schedule = new short[52];
        IdeaCipher.expandKey(key, schedule);
        IdeaCipher.cipherBlock(block, schedule);
        assertEquals("11fbed2b01986de5", CmsUtil.toHex(block));
        IdeaCipher.deriveDecryptionKey(key, schedule);
        IdeaCipher.cipherBlock(block, schedule);
        assertEquals("0000000100020003", CmsUtil.toHex(block));

        Random random = new Random(9);
        for (int i = 0; i < 200; i++) {
            random.nextBytes(key);
            random.nextBytes(block);
            IDEAEngine engine = new IDEAEngine();
            engine.init(true, new KeyParameter(key));
            byte[] expected = new byte[8];
            engine.processBlock(block, 0, expected, 0);
            IdeaCipher.expandKey(key, schedule);
            IdeaCipher.cipherBlock(block, schedule);
            assertArrayEquals(expected, block);
        }
    }

    // Session keys take their chain key length from the parameters.
    @Test
    public void sessionKeys() {
        SessionParams params = new SessionParams();
        params.keyLength = 16;
        SessionKeys keys = new SessionKeys(params);
        assertEquals(16, keys.sendChain.key.length);
        assertEquals(16, keys.recvChain.key.length);
        assertEquals(32, keys.sharedSecret.length);
    }

    // Hash names and OIDs to their canonical names; an unknown one is error 1099.
    @Test
    public void normalizeHashAlgorithm() {
        String[][] cases = {{"SHA1", "sha1"}, {"sha-1", "sha1"}, {"1.3.14.3.2.26", "sha1"}, {"MD5", "md5"},
            {"1.2.840.113549.2.5", "md5"}, {"Sha256", "sha-256"}, {"2.16.840.1.101.3.4.2.1", "sha-256"},
            {"SHA-384", "sha-384"}, {"2.16.840.1.101.3.4.2.2", "sha-384"}, {"sha512", "sha-512"},
            {"2.16.840.1.101.3.4.2.3", "sha-512"}, {"sha224", "sha-224"}, {"2.16.840.1.101.3.4.2.4", "sha-224"},
            {"", ""}, {null, ""}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], TextUtil.normalizeHashAlgorithm(c[0]));
        }
        for (String unknown : new String[] {"sha3-256", "sha-2", "1.3.14.3.2.27"}) {
            try {
                TextUtil.normalizeHashAlgorithm(unknown);
                fail(unknown);
            } catch (CmsException ex) {
                assertEquals(1099, ex.getCode());
            }
        }
    }
}

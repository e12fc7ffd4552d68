package JalvaNix;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.junit.Test;

public class DigestTest {
    private static final byte[] DATA = CmsUtil.toBytes("The quick brown fox jumps over the lazy dog");
    private static final byte[] KEY = CmsUtil.toBytes("key of the digest test");

    // openssl's names of the digests by setAlgorithm index; md2 (5) is not in openssl 3 and is checked with the JDK
    private static final String[] OPENSSL = {"sha1", "sha224", "sha256", "sha384", "sha512", null, "md4", "md5",
        "ripemd160", "md5-sha1", "md5", "sha1", "sha224", "sha256", "sha384", "sha512", "ripemd160", "sha3-224",
        "sha3-256", "sha3-384", "sha3-512", "sha512-224", "sha512-256"};

    private static byte[] openssl(String digest, boolean hmac, byte[] data) throws Exception {
        List<String> command = new ArrayList<String>(List.of("openssl", "dgst", "-" + digest, "-binary", "-provider",
                "legacy", "-provider", "default"));
        if (hmac) {
            command.addAll(List.of("-mac", "HMAC", "-macopt", "hexkey:" + CmsUtil.toHex(KEY)));
        }
        Process p = new ProcessBuilder(command).start();
        p.getOutputStream().write(data);
        p.getOutputStream().close();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return out;
    }

    private static class Events implements EventListener {
        List<String> progress = new ArrayList<String>();

        public void onMessage(int command, String info) {
        }

        public void onProgress(long elapsed, int progressStatus) {
            progress.add(elapsed + ":" + progressStatus);
        }
    }

    // Every algorithm over bytes, against openssl (md2 against the JDK).
    @Test
    public void everyAlgorithmMatchesOpenssl() throws Exception {
        StreamDigest digest = new StreamDigest(null, null);
        digest.setKey(KEY);
        digest.setData(DATA);
        for (int alg = 0; alg <= 22; alg++) {
            digest.setAlgorithm(alg);
            digest.digestStream();
            byte[] expected = (alg == 5) ? MessageDigest.getInstance("MD2").digest(DATA)
                    : openssl(OPENSSL[alg], alg >= 10 && alg <= 16, DATA);
            assertArrayEquals("algorithm " + alg, expected, digest.getDigest());
            assertEquals("algorithm " + alg, expected.length * 8, digest.getHashSize());
        }
    }

    // SHA3UseKeccak gives the original Keccak, checked with the provider's own Keccak engine.
    @Test
    public void keccakOption() throws Exception {
        StreamDigest digest = new StreamDigest(null, null);
        digest.config(new ConfigSetting("SHA3UseKeccak", false, "true"));
        assertEquals("true", digest.config(new ConfigSetting("SHA3UseKeccak", true, null)));
        digest.setData(DATA);
        int[] bits = {224, 256, 384, 512};
        for (int i = 0; i < 4; i++) {
            digest.setAlgorithm(17 + i);
            digest.digestStream();
            KeccakDigest keccak = new KeccakDigest(bits[i]);
            keccak.update(DATA, 0, DATA.length);
            byte[] expected = new byte[bits[i] / 8];
            keccak.doFinal(expected, 0);
            assertArrayEquals(expected, digest.getDigest());
        }
    }

    // A file read in buffers with progress events, and the same data fed by hand in pieces.
    @Test
    public void fileWithProgressAndPiecesByHand() throws Exception {
        byte[] data = new byte[600000];
        new Random(3).nextBytes(data);
        File file = File.createTempFile("digest", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        Events events = new Events();
        StreamDigest digest = new StreamDigest(events, null);
        digest.setAlgorithm(2);
        digest.setSourceFile(file.getPath());
        digest.digestStream();
        byte[] expected = openssl("sha256", false, data);
        assertArrayEquals(expected, digest.getDigest());
        assertEquals(List.of("262144:43", "524288:87", "600000:100"), events.progress);

        StreamDigest byHand = new StreamDigest(null, null);
        byHand.setAlgorithm(2);
        assertEquals(0, byHand.update(CmsUtil.slice(data, 0, 1000), false).length);
        byHand.update(CmsUtil.slice(data, 1000, 500000), false);
        assertArrayEquals(expected, byHand.update(CmsUtil.slice(data, 501000, 99000), true));
    }

    // Error paths: unknown algorithm, platform-only hashing of md4, HMAC without key, missing file, unknown option.
    @Test
    public void errors() throws Exception {
        StreamDigest digest = new StreamDigest(null, null);
        digest.setData(DATA);
        digest.setAlgorithm(23);
        assertCode(101, () -> digest.digestStream());
        digest.setAlgorithm(6);
        digest.config(new ConfigSetting("UsePlatformHash", false, "true"));
        assertEquals("True", digest.config(new ConfigSetting("UsePlatformHash", true, null)));
        assertCode(101, () -> digest.digestStream());
        digest.setUsePlatformHash(false);
        digest.digestStream();
        assertEquals(16, digest.getDigest().length);

        digest.setAlgorithm(13);
        try {
            digest.digestStream();
            fail();
        } catch (CmsException ex) {
            assertEquals("Initialization error", ex.getMessage());
        }

        StreamDigest missing = new StreamDigest(null, null);
        missing.setSourceFile(new File("no-such-dir", "no-such-file").getPath());
        assertCode(305, () -> missing.digestStream());
        assertCode(10000, () -> missing.config(new ConfigSetting("NoSuchOption", true, null)));
        assertEquals("256", missing.config(new ConfigSetting("HashSize", true, null)));
    }

    interface Action {
        void run() throws Exception;
    }

    static void assertCode(int code, Action action) throws Exception {
        try {
            action.run();
            fail("no error " + code);
        } catch (CmsException ex) {
            assertEquals(ex.getMessage(), code, ex.getCode());
        }
    }

    private static String param(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(name + "=\"?([^\",]*)").matcher(header);
        assertTrue(header, m.find());
        return m.group(1);
    }

    private static String md5(String text) throws Exception {
        return CmsUtil.toHex(MessageDigest.getInstance("MD5").digest(CmsUtil.toBytes(text)));
    }

    // The example of RFC 2617 section 3.5 gives its published response.
    @Test
    public void rfc2617Example() throws Exception {
        DigestAuthenticator auth = new DigestAuthenticator();
        auth.setCredentials("Mufasa", "Circle Of Life");
        auth.setRequest("GET", "/dir/index.html", null);
        auth.parseChallenge("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
        Field cnonce = DigestAuthenticator.class.getDeclaredField("cnonce");
        cnonce.setAccessible(true);
        cnonce.set(auth, "0a4f113b");
        String header = auth.buildHeader();
        assertEquals("6629fae49393a05397450978507c4ef1", param(header, "response"));
        assertEquals("00000001", param(header, "nc"));
        assertEquals("auth", param(header, "qop"));
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", param(header, "opaque"));
    }

    // auth-int hashes the body itself; MD5-sess; no qop; no header without credentials.
    @Test
    public void authIntSessAndNoQop() throws Exception {
        byte[] body = CmsUtil.toBytes("{\"a\":1}");
        DigestAuthenticator auth = new DigestAuthenticator();
        auth.setCredentials("user", "pw");
        auth.setRequest("POST", "/x", body);
        auth.parseChallenge("Digest realm=\"r\", qop=\"auth-int\", algorithm=MD5-sess, nonce=\"n1\"");
        String header = auth.buildHeader();
        String cnonce = param(header, "cnonce");
        String ha1 = md5(md5("user:r:pw") + ":n1:" + cnonce);
        String ha2 = md5("POST:/x:" + CmsUtil.toHex(MessageDigest.getInstance("MD5").digest(body)));
        assertEquals(md5(ha1 + ":n1:00000001:" + cnonce + ":auth-int:" + ha2), param(header, "response"));

        auth.parseChallenge("Digest realm=\"r\", nonce=\"n2\"");
        header = auth.buildHeader();
        assertEquals(md5(md5("user:r:pw") + ":n2:" + md5("POST:/x")), param(header, "response"));

        auth.clear();
        auth.parseChallenge("Digest realm=\"r\", nonce=\"n2\"");
        assertEquals("", auth.buildHeader());
    }
}

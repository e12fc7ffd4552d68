package JalvaNix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CmsTest {
    private static File dir;
    private static CertificateHolder cert;
    private static final byte[] SOURCE = new byte[150000];
    private static final String PREFIX = "Content-Type: text/plain\r\n\r\n";

    @BeforeClass
    public static void makeKey() throws Exception {
        dir = Files.createTempDirectory("cmstest").toFile();
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
                "-subj", "/CN=Cms Test/O=JalvaNix", "-days", "2", "-addext", "subjectKeyIdentifier=hash");
        cert = new CertificateHolder(Files.readAllBytes(new File(dir, "cert.pem").toPath()));
        new Random(13).nextBytes(SOURCE);
    }

    @AfterClass
    public static void removeKey() {
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    private static byte[] run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(String.join(" ", command), 0, p.waitFor());
        return out;
    }

    private static byte[] encrypt(String oid, int bits, boolean oaep, String digest, int ski) throws Exception {
        return encrypt(oid, bits, oaep, digest, null, "", ski);
    }

    private static byte[] encrypt(String oid, int bits, boolean oaep, String digest, String mgf1, String label, int ski)
            throws Exception {
        Vector<CertificateHolder> certs = new Vector<CertificateHolder>();
        certs.add(cert);
        CmsEncryptingStream s = new CmsEncryptingStream(new ByteArrayInputStream(SOURCE), PREFIX, certs, 1, oid, bits,
                oaep, digest, mgf1, label, ski, null);
        return s.readAllBytes();
    }

    private static byte[] opensslDecrypt(byte[] message) throws Exception {
        Files.write(new File(dir, "msg.der").toPath(), message);
        return run("openssl", "cms", "-decrypt", "-inform", "DER", "-in", "msg.der", "-recip", "cert.pem", "-inkey",
                "key.pem", "-provider", "legacy", "-provider", "default");
    }

    private static byte[] expected() {
        byte[] prefix = CmsUtil.toBytes(PREFIX);
        return CmsUtil.concat(prefix, SOURCE);
    }

    // Every cipher and recipient form, read to the end, decrypted by openssl.
    @Test(timeout = 120000)
    public void encryptedStreamDecryptsWithOpenssl() throws Exception {
        Object[][] cases = {
            {"1.2.840.113549.3.7", 0, false, null, null, "", 0},
            {"1.3.14.3.2.7", 0, true, "sha256", "sha1", "", 1},
            {"1.2.840.113549.3.2", 128, false, null, null, "", 1},
            {"2.16.840.1.101.3.4.1.2", 128, true, null, null, "0a0b0c", 0},
            {"2.16.840.1.101.3.4.1.22", 192, false, null, null, "", 1},
            {"2.16.840.1.101.3.4.1.42", 256, true, "sha-512", null, "", 0},
            {"2.16.840.1.101.3.4.1.6", 128, false, null, null, "", 1},
            {"2.16.840.1.101.3.4.1.46", 256, true, "sha256", null, "", 0},
        };
        for (Object[] c : cases) {
            byte[] message = encrypt((String) c[0], (Integer) c[1], (Boolean) c[2], (String) c[3], (String) c[4],
                    (String) c[5], (Integer) c[6]);
            assertArrayEquals(Arrays.toString(c), expected(), opensslDecrypt(message));
        }
    }

    // The EnvelopedData version follows the recipient form (RFC 5652 6.1); AuthEnvelopedData stays 0 (RFC 5083).
    @Test
    public void versionFollowsRecipientForm() throws Exception {
        assertEquals("0 v0", dump(encrypt("2.16.840.1.101.3.4.1.2", 128, false, null, 0)));
        assertEquals("2 v2", dump(encrypt("2.16.840.1.101.3.4.1.2", 128, false, null, 1)));
        assertEquals("0 v2", dump(encrypt("2.16.840.1.101.3.4.1.6", 128, false, null, 1)));
    }

    private static String dump(byte[] message) throws Exception {
        Files.write(new File(dir, "msg.der").toPath(), message);
        String text = new String(run("openssl", "asn1parse", "-inform", "DER", "-in", "msg.der"));
        String[] ints = text.lines().filter(l -> l.contains("INTEGER")).map(l -> l.replaceAll(".*:", ""))
                .toArray(String[]::new);
        return Integer.parseInt(ints[0], 16) + " v" + Integer.parseInt(ints[1], 16);
    }

    // Error paths of the constructor: unknown cipher, bad key size, DSA certificate, RC4 switched off.
    @Test
    public void rejectsWhatItCannotEncrypt() throws Exception {
        assertCode(10194, () -> encrypt("1.2.3.4", 128, false, null, 0));
        assertCode(10194, () -> encrypt("2.16.840.1.101.3.4.1.2", 100, false, null, 0));
        assertCode(10220, () -> encrypt("1.2.840.113549.3.4", 128, false, null, 0));
        run("openssl", "genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024", "-out",
                "dsaparam.pem");
        run("openssl", "req", "-x509", "-newkey", "dsa:dsaparam.pem", "-nodes", "-keyout", "dsa.pem", "-out", "dsacert.pem",
                "-subj", "/CN=dsa", "-days", "2");
        Vector<CertificateHolder> certs = new Vector<CertificateHolder>();
        certs.add(new CertificateHolder(Files.readAllBytes(new File(dir, "dsacert.pem").toPath())));
        assertCode(10199, () -> new CmsEncryptingStream(new ByteArrayInputStream(SOURCE), "", certs, 1,
                "2.16.840.1.101.3.4.1.2", 128, false, null, null, "", 0, null));
        boolean fips = CryptoSettings.fipsMode;
        CryptoSettings.fipsMode = true;
        try {
            assertCode(10194, () -> encrypt("1.3.14.3.2.7", 64, false, null, 0));
        } finally {
            CryptoSettings.fipsMode = fips;
        }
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

    /** Feeds data to a decoder a few bytes at a time, as a reader would append what arrives. */
    private static void feed(Asn1Element element, byte[] data, int piece) {
        int pos = 0;
        for (int have = 0; have < data.length && !element.complete; ) {
            have = Math.min(data.length, have + piece);
            pos = element.decode(Arrays.copyOf(data, have), pos);
        }
        assertTrue(element.complete);
        assertEquals(data.length, pos);
    }

    // The encrypting stream's BER output parsed back in pieces.
    @Test
    public void parsesEncryptedMessageInPieces() throws Exception {
        CmsContentParser parser = new CmsContentParser(new CmsContext());
        feed(parser, encrypt("2.16.840.1.101.3.4.1.6", 128, false, null, 0), 1000);
        assertEquals("1.2.840.113549.1.9.16.1.23", parser.header.contentType);
        assertTrue(parser.content instanceof AuthEnvelopedData);
        assertTrue(parser.content.indefiniteLength);
    }

    // The nine content types, in definite form, each to its content object.
    @Test
    public void parsesEveryContentType() throws Exception {
        Object[][] types = {
            {"1.2.840.113549.1.7.3", EnvelopedData.class}, {"1.2.840.113549.1.7.2", SignedData.class},
            {"1.2.840.113549.1.7.1", DataContent.class}, {"1.2.840.113549.1.9.16.1.9", CompressedContent.class},
            {"1.2.840.113549.1.9.16.0.11", CompressedContentVariant.class}, {"1.2.840.113549.1.7.6", EncryptedData.class},
            {"1.2.840.113549.1.9.16.1.4", TimeStampInfo.class}, {"1.3.6.1.5.5.7.12.3", PkiResponse.class},
            {"1.2.840.113549.1.9.16.1.23", AuthEnvelopedData.class},
        };
        byte[] body = new byte[300];
        Arrays.fill(body, (byte) 7);
        for (Object[] t : types) {
            CmsContentParser info = new CmsContentParser();
            info.header.value = (String) t[0];
            info.taggedContent.content = new OctetString(body);
            byte[] der = info.encode();
            CmsContentParser parser = new CmsContentParser(new CmsContext());
            feed(parser, der, 5);
            assertEquals(t[0], parser.header.contentType);
            assertEquals(t[1], parser.content.getClass());
            assertArrayEquals(body, parser.content.bytes);
        }
    }

    // A ContentInfo without content, definite and indefinite; an unknown content type.
    @Test
    public void contentIsOptionalAndItsTypeMustBeKnown() throws Exception {
        byte[] oid = new ContentTypeElement() {{ value = "1.2.840.113549.1.7.1"; }}.encode();
        CmsContentParser definite = new CmsContentParser(new CmsContext());
        feed(definite, CmsUtil.concat(new byte[] {48, (byte) oid.length}, oid), 1);
        assertFalse(definite.taggedContent.isPresent());
        CmsContentParser open = new CmsContentParser(new CmsContext());
        feed(open, CmsUtil.concat(CmsUtil.concat(new byte[] {48, (byte) 0x80}, oid), new byte[2]), 3);
        assertFalse(open.taggedContent.isPresent());
        assertNull(open.content);

        CmsContentParser unknown = new CmsContentParser();
        unknown.header.value = "1.2.3.4";
        unknown.taggedContent.content = new OctetString(new byte[1]);
        assertCode(224, () -> new CmsContentParser().decode(unknown.encode(), 0));
    }

    // TwoStageAsn1Reader: a SEQUENCE of two elements read in pieces and written back in DER.
    @Test
    public void twoStageReaderRoundTrips() throws Exception {
        byte[] der = {48, 13, 2, 1, 5, 48, (byte) 0x80, 4, 2, 1, 2, 5, 0, 0, 0};
        TwoStageAsn1Reader reader = new TwoStageAsn1Reader();
        feed(reader, der, 2);
        assertEquals(2, reader.firstStage.tag);
        assertArrayEquals(new byte[] {5}, reader.firstStage.bytes);
        byte[] der2 = {48, 11, 2, 1, 5, 48, 6, 4, 2, 1, 2, 5, 0};
        assertArrayEquals(der2, reader.encode());
    }
}

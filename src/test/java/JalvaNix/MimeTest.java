package JalvaNix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Document;

public class MimeTest {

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

    private static class Log implements LogListener {
        List<String> lines = new ArrayList<String>();

        public void logMessage(int level, String message) {
            lines.add(level + " " + message);
        }

        public void logEvent(String header, String ip, String host, String details) {
        }

        public void logData(String s, String comment, String timestamp, byte[] data) {
        }

        public int getLogLevel() {
            return 3;
        }

        public void logWithLevel(int level, String message, String timestamp) {
            lines.add(level + " " + message + " " + timestamp);
        }

        public void writeLog(String s, byte[] data, int offset, int length) {
        }

        public void appendLog(String s, byte[] data, int offset, int length) {
        }

        public boolean supportsStreaming() {
            return true;
        }
    }

    // Log lines go to the listener and to LogDirectory/LogFileName, up to LogLevel.
    @Test
    public void smimeLogsToListenerAndFile() throws Exception {
        File dir = Files.createTempDirectory("smime").toFile();
        Log log = new Log();
        SmimeSettings settings = new SmimeSettings(log, null);
        settings.config(new ConfigSetting("LogDirectory", false, dir.getPath()));
        settings.config(new ConfigSetting("LogFileName", false, "smime"));
        settings.config(new ConfigSetting("LogLevel", false, "2"));
        settings.logWithLevel(2, "encrypting", "ENCRYPT");
        settings.logWithLevel(3, "too verbose", "ENCRYPT");
        settings.writeLog(".eml", CmsUtil.toBytes("xMIME-Version: 1.0"), 1, 17);
        assertEquals(List.of("2 encrypting ENCRYPT"), log.lines);
        String text = Files.readString(new File(dir, "smime.log").toPath());
        assertTrue(text, text.endsWith("] [2] [ENCRYPT] encrypting\r\n"));
        assertEquals("MIME-Version: 1.0", Files.readString(new File(dir, "smime.eml").toPath()));
        assertEquals(2, dir.list().length);
    }

    // Options read back as set; setters that check their value; unknown options.
    @Test
    public void smimeOptionsAndSetters() throws Exception {
        SmimeSettings settings = new SmimeSettings(null, null);
        String[][] options = {{"OAEPRSAHashAlgorithm", "sha512"}, {"OAEPParams", "0a0b"}, {"RecipientInfoType", "1"},
            {"ContentTypeOID", "1.2.840.113549.1.7.2"}, {"IncludeHeaders", "false"}, {"LogLevel", "3"}};
        for (String[] o : options) {
            settings.config(new ConfigSetting(o[0], false, o[1]));
            assertEquals(o[1], settings.config(new ConfigSetting(o[0], true, null)));
        }
        assertEquals("sha512", settings.getOaepRsaHash());
        settings.setFormat(" der ");
        assertCode(10220, () -> settings.setFormat("XML"));
        settings.setMessageDigest("sha-1");
        assertCode(1099, () -> settings.setMessageDigest("whirlpool"));
        assertCode(10000, () -> settings.config(new ConfigSetting("NoSuchOption", true, null)));

        boolean fips = CryptoSettings.fipsMode;
        try {
            settings.config(new ConfigSetting("UseFIPSCompliantAPI", false, String.valueOf(!fips)));
            assertEquals(String.valueOf(!fips), settings.config(new ConfigSetting("UseFIPSCompliantAPI", true, null)));
        } finally {
            CryptoSettings.fipsMode = fips;
        }
    }

    private static byte[] certificate(File dir, String name) throws Exception {
        Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key",
                "-out", name + ".pem", "-subj", "/CN=" + name + "/O=A&B", "-days", "2").directory(dir)
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(new File(dir, name + ".pem").toPath());
    }

    private static Document xml(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Document doc, String name, int index) {
        return doc.getElementsByTagNameNS("*", name).item(index).getTextContent().trim();
    }

    // The CEM request and response: partner, certificates by issuer and serial, an ISO timestamp of now.
    @Test
    public void certificateExchangeXml() throws Exception {
        File dir = Files.createTempDirectory("cem").toFile();
        byte[] pem = certificate(dir, "partner");
        CertificateInfo info = new CertificateInfo(pem, "keyEncipherment");
        info.setResponseUrl("http://127.0.0.1/as2?a=1&b=2");
        info.addChainCertificate(certificate(dir, "root"));
        CertificateExchangeMessage cem = new CertificateExchangeMessage();
        cem.setPartnerName("PartnerAS2");
        cem.getCertificates().add(info);

        Document request = xml(cem.toRequestXml());
        assertEquals("urn:ietf:params:xml:ns:ediintcertificateexchange", request.getDocumentElement().getNamespaceURI());
        assertEquals(cem.getRequestId(), request.getDocumentElement().getAttribute("requestId"));
        assertEquals("PartnerAS2", text(request, "Name", 0));
        OffsetDateTime sent = OffsetDateTime.parse(text(request, "MessageOriginated", 0));
        assertTrue(sent.toString(), Math.abs(Duration.between(sent, OffsetDateTime.now()).getSeconds()) < 120);
        assertEquals("keyEncipherment", text(request, "CertUsage", 0));
        assertEquals("http://127.0.0.1/as2?a=1&b=2", text(request, "ResponseURL", 0));
        java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                .getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
        assertEquals(x509.getSerialNumber().toString(), text(request, "X509SerialNumber", 0));
        assertEquals("O=A&B,CN=partner", text(request, "X509IssuerName", 0));
        assertEquals("O=A&B,CN=root", text(request, "X509IssuerName", 1));

        cem.setIncludeChain(false);
        Document response = xml(cem.toResponseXml());
        assertEquals(1, response.getElementsByTagNameNS("*", "TrustResponse").getLength());
        assertEquals("Accepted", text(response, "CertStatus", 0));
        assertEquals(sent.toString(), OffsetDateTime.parse(text(response, "MessageOriginated", 0)).toString());
    }

    // A partner name with '&' is escaped in both messages.
    @Test
    public void certificateExchangeEscapesName() throws Exception {
        CertificateExchangeMessage cem = new CertificateExchangeMessage();
        cem.setPartnerName("Acme & Sons");
        assertEquals("Acme & Sons", text(xml(cem.toRequestXml()), "Name", 0));
        assertEquals("Acme & Sons", text(xml(cem.toResponseXml()), "Name", 0));
    }

    // Header parameters, with RFC 2231 continuations, percent escapes and charsets.
    @Test
    public void headerParameters() throws Exception {
        Vector v = NameValuePair.parse("attachment; filename*0*=us-ascii'en-us'This%20is%20; "
                + "filename*1*=%2A%2A%2Afun%2A%2A%2A%20; filename*2=\"isn't it!\"; size=12");
        assertEquals("This is ***fun*** isn't it!", NameValuePair.valueFor(v, "FILENAME"));
        assertEquals("12", NameValuePair.valueFor(v, "size"));
        assertEquals("", NameValuePair.valueFor(v, "attachment"));
        assertEquals("café", NameValuePair.valueFor(NameValuePair.parse("title*=iso-8859-1'fr'caf%E9"), "title"));
        assertEquals("€5", NameValuePair.valueFor(NameValuePair.parse("title*=UTF-8'en'%E2%82%AC5"), "title"));

        Vector list = NameValuePair.parseList("x,a=1, b=\"c,d\"", ',');
        assertEquals(2, list.size());
        assertTrue(NameValuePair.containsName(list, "A"));
        assertEquals("c,d", NameValuePair.valueFor(list, "b"));
        assertFalse(NameValuePair.containsName(list, "x,a"));
    }

    // RFC 2231 continuations without a charset.
    @Test
    public void headerContinuationsWithoutCharset() throws Exception {
        Vector v = NameValuePair.parse("attachment; filename*0=\"report\"; filename*1=\"-2026.txt\"");
        assertEquals("report-2026.txt", NameValuePair.valueFor(v, "filename"));
    }

    // MIME part and attachment models, properties, state and list values.
    @Test
    public void mimeParts() throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDirty(false);
        part.setContentType("application/edi-x12; name=\"a;b\"; charset=\"ISO-8859-1\"");
        assertEquals("ISO-8859-1", part.getCharset());
        assertTrue(part.isDirty());
        part.setFilePath(new File("in", "order.edi").getPath());
        assertEquals("order.edi", part.getFileName());
        part.setFileName("\"\"quoted.edi\"");
        assertEquals("quoted.edi", part.getFileName());
        part.setFileName("");
        assertEquals("quoted.edi", part.getFileName());
        part.addPart(new TypedProperty("k", "v", "ns"));
        assertEquals("{[ns]k=v}", part.parts.get(0).toString());

        FileAttachment file = new FileAttachment(new File("out", "x.txt").getPath(), "text/plain; charset=utf-8",
                "\"named.txt\"");
        assertEquals("named.txt", file.getFileName());
        assertEquals("utf-8", file.getCharset());
        file.setContent(null);
        assertEquals(0, file.getContent().length);
        assertEquals("", new StringPair().getText());

        StateData other = new StateData();
        other.stateData.append(new byte[] {1, 2});
        other.count = 2;
        BinaryState state = new BinaryState();
        state.mergeState(other, true);
        state.mergeState(other, true);
        assertArrayEquals(new byte[] {1, 2, 1, 2}, state.getStateBytes());
        assertEquals(4, state.getCount());
        StateData pushed = new StateData();
        state.pushInto(pushed, false);
        assertArrayEquals(new byte[] {1, 2, 1, 2}, pushed.stateData.toByteArray());
        assertEquals(4, ((BinaryState) state.clone()).getCount());
        state.reset();
        assertEquals(0, state.getStateBytes().length);
        assertEquals(0, state.getCount());

        ItemList items = new ItemList();
        ListEntry a = new ListEntry();
        ListEntry b = new ListEntry();
        items.addItem(a);
        items.setItem(b, 0);
        assertSame(b, items.getItem(0));
        assertEquals(1, items.getCount());
    }

    // IntQueue: a capacity above 128 holds that many items.
    @Test
    public void intQueueGrows() {
        IntQueue queue = new IntQueue();
        queue.setCapacity(200);
        for (int i = 0; i < 200; i++) {
            assertEquals(0, queue.push(i));
        }
        assertTrue(queue.isFull());
        assertEquals(1, queue.push(200));
        assertEquals(1, queue.remove(5));
        assertEquals(0, queue.remove(0));
        assertEquals(1, queue.peek());
    }
}

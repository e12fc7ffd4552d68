package JalvaNix;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/** One certificate of an EDIINT certificate exchange, with its chain: its TrustRequest and TrustResponse XML. */
public class CertificateInfo {
    private final X509Certificate certificate;
    private final Vector<X509Certificate> chain = new Vector<X509Certificate>();
    private final String usage;
    private String responseUrl = "";
    private String contentId = CmsUtil.generateId();
    private String status = "Accepted";

    /**
     * @param certificate the DER or PEM certificate
     * @param usage keyEncipherment, digitalSignature, tlsClient or tlsServer
     */
    public CertificateInfo(byte[] certificate, String usage) throws CmsException {
        this.certificate = read(certificate);
        this.usage = usage;
    }

    public void addChainCertificate(byte[] certificate) throws CmsException {
        chain.add(read(certificate));
    }

    public void setResponseUrl(String url) {
        responseUrl = url;
    }

    public void setContentId(String id) {
        contentId = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String toRequestXml(boolean includeChain) {
        StringBuilder buf = new StringBuilder("  <TrustRequest>\r\n");
        buf.append("    <CertUsage>").append(usage).append("</CertUsage>\r\n");
        buf.append("    <ResponseURL>").append(XmlEscaper.escape(responseUrl)).append("</ResponseURL>\r\n");
        buf.append("    <EndEntity>\r\n");
        buf.append(issuerSerial("CertificateIdentifier", certificate, "      "));
        buf.append("      <CertificateContentID>").append(XmlEscaper.escape(contentId)).append("</CertificateContentID>\r\n");
        buf.append("    </EndEntity>\r\n");
        for (int i = 0; includeChain && i < chain.size(); i++) {
            buf.append("    <TrustChain>\r\n").append(issuerSerial("CertificateIdentifier", chain.get(i), "      "));
            buf.append("    </TrustChain>\r\n");
        }
        return buf.append("  </TrustRequest>\r\n").toString();
    }

    public String toResponseXml(boolean includeChain) {
        StringBuilder buf = new StringBuilder();
        for (int i = -1; i < (includeChain ? chain.size() : 0); i++) {
            buf.append("  <TrustResponse>\r\n");
            buf.append("    <CertStatus>").append(status).append("</CertStatus>\r\n");
            buf.append(issuerSerial("CertificateReference", (i < 0) ? certificate : chain.get(i), "    "));
            buf.append("  </TrustResponse>\r\n");
        }
        return buf.toString();
    }

    private static String issuerSerial(String element, X509Certificate cert, String indent) {
        return indent + "<" + element + ">\r\n"
                + indent + "  <ds:X509IssuerName>" + XmlEscaper.escape(cert.getIssuerX500Principal().getName())
                + "</ds:X509IssuerName>\r\n"
                + indent + "  <ds:X509SerialNumber>" + cert.getSerialNumber() + "</ds:X509SerialNumber>\r\n"
                + indent + "</" + element + ">\r\n";
    }

    private static X509Certificate read(byte[] certificate) throws CmsException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
        } catch (CertificateException ex) {
            throw new CmsException(ex, 10202, "Invalid certificate: " + StringUtil.getMessage(ex));
        }
    }
}

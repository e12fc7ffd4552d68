package JalvaNix;

import java.util.Vector;

class CertificateExchangeMessage {

  private TextBuffer requestId = new TextBuffer();

  private TextBuffer partnerName = new TextBuffer();

  private TextBuffer timestamp = new TextBuffer();

  private Vector certificates = new Vector();

  private boolean includeChain = true;

  public CertificateExchangeMessage() {
    super();
  }

  public String getRequestId() {
    if (requestId.length() == 0) {
      requestId.set(CertificateExchangeMessage.generateRequestId());
    }
    return requestId.value();
  }

  public Vector getCertificates() {
    return certificates;
  }

  public void setPartnerName(String partnerName) {
    this.partnerName.set(partnerName);
  }

  public boolean isIncludeChain() {
    return includeChain;
  }

  public void setIncludeChain(boolean includeChain) {
    this.includeChain = includeChain;
  }

  public String toRequestXml() throws CmsException {
    StringBuffer buf = new StringBuffer();
    buf.append("<?xml version=\"1.0\" standalone=\"yes\"?>\r\n");
    buf.append("<EDIINTCertificateExchangeRequest\r\n");
    buf.append(
        "   xmlns=\"urn:ietf:params:xml:ns:ediintcertificateexchange\"\r\n");
    buf.append(
        "   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\r\n");
    buf.append(
        "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
    buf.append("   requestId=\"" + getRequestId() + "\">\r\n");
    buf.append("  <TradingPartnerInfo>\r\n");
    buf.append(
        "    <Name qualifier=\"AS2\">" + XmlEscaper.escape(this.partnerName.value()) + "</Name>\r\n");
    buf.append("    <MessageOriginated>\r\n");
    buf.append("      " + createTimestamp() + "\r\n");
    buf.append("    </MessageOriginated>\r\n");
    buf.append("  </TradingPartnerInfo>\r\n");
    for (int i = 0; i < certificates.size(); i++) {
      CertificateInfo certificateInfo = (CertificateInfo) certificates.get(i);
      buf.append(certificateInfo.toRequestXml(includeChain));
    }
    buf.append("</EDIINTCertificateExchangeRequest>");
    return buf.toString();
  }

  public String toResponseXml() throws CmsException {
    StringBuffer buf = new StringBuffer();
    buf.append("<?xml version=\"1.0\"?>\r\n");
    buf.append("<EDIINTCertificateExchangeResponse\r\n");
    buf.append(
        "   xmlns=\"urn:ietf:params:xml:ns:ediintcertificateexchange\"\r\n");
    buf.append(
        "   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\r\n");
    buf.append(
        "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
    buf.append("   requestId=\"" + getRequestId() + "\">\r\n");
    buf.append("  <TradingPartnerInfo>\r\n");
    buf.append(
        "    <Name qualifier=\"AS2\">" +  XmlEscaper.escape(partnerName.value()) + "</Name>\r\n");
    buf.append("    <MessageOriginated>\r\n");
    buf.append("      " + createTimestamp() + "\r\n");
    buf.append("    </MessageOriginated>\r\n");
    buf.append("  </TradingPartnerInfo>\r\n");
    for (int i = 0; i < certificates.size(); i++) {
      CertificateInfo certificateInfo = (CertificateInfo) certificates.get(i);
      buf.append(certificateInfo.toResponseXml(includeChain));
    }
    buf.append("</EDIINTCertificateExchangeResponse>\r\n");
    return buf.toString();
  }

  private String createTimestamp() {
    if (timestamp.length() == 0) {
      DateParser dateParser = new DateParser();
      String date = dateParser.format("yyyy-MM-dd'T'HH:mm:ss") +
          dateParser.getTimeZoneOffset();
      timestamp.set(date);
      return timestamp.value();
    }

    return timestamp.value();
  }

  public static String generateRequestId() {
    return CmsUtil.generateId();
  }

}

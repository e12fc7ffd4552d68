package JalvaNix;

import java.io.InputStream;

public class StreamSource extends StreamSourceBase {

  /**
   * Create a StreamSource.
   *
   * @param xmlMode whether the input is an XML document.
   * @param streamBytes the stream contents.
   */
  public StreamSource(boolean xmlMode, ByteContent streamBytes) {
    super(xmlMode, streamBytes);
  }

  public StreamSource() {
    // Empty strings mean no DTD is set; input and XML are still set.
    this("", "", "");
  }

  public StreamSource(String inputStream, String dtdSource, String xmlSource) {
    setInput(inputStream);
    // An empty DTD string skips setDtd.
    if (dtdSource.length() > 0)
      setDtd(dtdSource);
    setXml(xmlSource);
  }

  /**
   * Obtain a StreamSource as a java.io.InputStream.
   *
   * @return Returns java.io.InputStream.
   */
  public InputStream openStream() {
    // Returns the base class's input stream.
    return getInputStream();
  }

}

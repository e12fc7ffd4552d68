package JalvaNix;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A MimeBodyPart represents a part of a MIME message.
 */
public class MimeBodyPart extends MimeBase {
    private byte[] content = DEFAULT_CONTENT;
    private String contentType = "application/edi-x12";
    private String filePath = "";
    private String fileName = "rfc1767.edi";
    private String description = "";
    private String charset = null;
    private String contentLocation = null;
    private String encoding = "";
    /**
     * Starts dirty. Every setter except setDisposition marks the part dirty again.
     */
    private boolean dirty = true;
    private String disposition = "";

    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean finished = false;

    protected Vector parts = new Vector();

    /**
     * Set the content of this body
     *
     * @param b the new content
     */
    public void setContent(byte[] b) {
        setDirty(true);
        content = b;
    }

    /**
     * Set the type of this body
     *
     * @param type the type
     */
    public void setContentType(String type) {
        setDirty(true);
        contentType = type;

        // Extract the charset from this...
        Vector fields = NameValuePair.parse(type);

        for (int i = 0; i < fields.size(); ++i) {
            NameValuePair headerParam = (NameValuePair) fields.elementAt(i);
            if (headerParam.matchesName("charset")) {
                charset = headerParam.getValue();
            }
        }
    }

    /**
     * Get the Content-Disposition part of this MimeBodyPart
     */
    public String getDisposition() {
        return disposition;
    }

    /**
     * Set the Content-Disposition part of this MimeBodyPart
     *
     * @param disposition the type
     */
    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    /**
     * Get the Content-Transfer-Encoding part of this MimeBodyPart
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Set the Content-Transfer-Encoding part of this MimeBodyPart
     *
     * @param encoding the encoding
     */
    public void setEncoding(String encoding) {
        setDirty(true);
        this.encoding = encoding;
    }

    /**
     * Set the file path of this MimeBodyPart; the file name is taken from it
     *
     * @param path the new file path
     */
    public void setFilePath(String path) {
        setDirty(true);
        this.filePath = path;
        // The name is the last path element, so "dir/a.edi" gives "a.edi". It then passes through
        // the quote stripping of setFileName.
        setFileName(new File(path).getName());
    }


    /**
     * Set the file path of this MimeBodyPart without changing the file name
     *
     * @param loc the new file path
     */
    public void setFileLocation(String loc) {
        setDirty(true);
        // Unlike setFilePath, this leaves the file name as it was.
        this.filePath = loc;
    }

    /**
     * Set the Content-Description part of this MimeBodyPart
     *
     * @param b new Content-Description value
     */
    public void setDescription(String b) {
        setDirty(true);
        description = b;
    }

    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    /**
     * Get the file name of this MimeBodyPart
     *
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Null or empty input leaves the name unchanged, though the part is still marked dirty.
     * Leading and trailing double quotes are removed, so a quoted a.edi is stored bare. A value
     * made only of quotes gives an empty name.
     */
    public void setFileName(String str) {
        setDirty(true);
        if (str != null && !str.equals("")) {
            int start = 0;
            int end = str.length();

            // Strip off any surrounding quotes
            while (start < str.length() && str.charAt(start) == '"') {
                ++start;
            }
            while (end > start && str.charAt(end - 1) == '"') {
                --end;
            }

            this.fileName = str.substring(start, end);
        }
    }

    /**
     * Get the Charset of this MimeBodyPart
     *
     * @return the charset
     */
    @Override
    public String getCharset() {
        return charset;
    }

    /**
     * Get the Content-Location part of this MimeBodyPart
     *
     * @return Content-Location value
     */
    public String getContentLocation() {
        return contentLocation;
    }

    /**
     * Set the Content-Location part of this MimeBodyPart
     *
     * @param b new Content-Location value
     */
    public void setContentLocation(String b) {
        setDirty(true);
        contentLocation = b;
    }


    /**
     * Add a new part to this MimeBody.
     *
     * @param part the property
     */
    public void addPart(TypedProperty part) {
        setDirty(true);
        // parts holds TypedProperty entries.
        parts.add(part);
    }

    public void setDirty(boolean b) {
        dirty = b;
    }

    public boolean isDirty() {
        return dirty;
    }

}

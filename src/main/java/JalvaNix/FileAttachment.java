/*
 * Holds one attachment's bytes, content type, path, file name, description, charset and stream
 * fields, each with a default until it is set. Setting the path also sets the file name from the
 * path's last element. Setting the content type pulls any charset parameter out of it. In the
 * three-argument constructor the explicit name is set after the path, so it replaces the name
 * taken from the path.
 */
package JalvaNix;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FileAttachment extends MimeBase {

    /**
     * Never null once set through setContent, which swaps a null array for EMPTY_CONTENT.
     */
    private byte[] content = EMPTY_CONTENT;
    private String contentType = "application/edi-x12";
    private String filePath = "";
    private String fileName = "rfc1767.edi";
    private String description ="";
    private String charset = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    public FileAttachment () {
    }

    public FileAttachment(String filePath, String contentType) {
        setFilePath(filePath);
        setContentType(contentType);
    }

    public FileAttachment(String filePath, String contentType, String fileName) {
        this(filePath, contentType);
        setFileName(fileName);
    }

    public byte[] getContent () {
        return (content);
    }

    public void setContent (byte[] content) {
        this.content = (content == null) ? EMPTY_CONTENT : content;
    }

    public String getContentType () {
        return contentType;
    }

    public void setContentType (String contentType) {
        this.contentType = contentType;
        // When several parameters are named charset, the last one wins; when none is, the charset
        // from an earlier call stays.
        Vector elements = NameValuePair.parse(contentType);

        for (int i=0; i<elements.size(); i++) {
            NameValuePair element = (NameValuePair)elements.elementAt(i);
            if (element.matchesName("charset"))
                charset = element.getValue();
        }
    }

    public String getFilePath () {
        return filePath;
    }

    public void setFilePath (String filePath) {
        this.filePath = filePath;
        // The name comes from the path's last element, so "/tmp/a/b.edi" gives "b.edi"; an empty
        // element leaves the old name, because setFileName ignores empty input.
        setFileName((new File(filePath)).getName());
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getFileName () {
        return fileName;
    }

    public void setFileName (String fileName) {
        if (fileName != null && !fileName.equals("")) {
            int from=0, to = fileName.length();
            // Leading and trailing double quotes are stripped, so "\"x.edi\"" becomes x.edi; a
            // name made only of quotes becomes empty, and null or empty input leaves the old name.
            for (; from<fileName.length() && fileName.charAt(from)=='"'; from++);
            for (; to>from && fileName.charAt(to-1)=='"'; to--);
            this.fileName = fileName.substring(from, to);
        }
    }

    @Override
    public String getCharset () {
        return charset;
    }
}

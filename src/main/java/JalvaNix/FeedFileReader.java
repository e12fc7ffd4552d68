package JalvaNix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements reading an RSB feed file.
 */
public class FeedFileReader implements FeedReader {
    private String suffix = "";
    private FeedHandler feedHandler = null;
    private String basePath = "";

    /**
     *
     * @param feedPath the base path of the feed file
     */
    public FeedFileReader(final String feedPath) {
        basePath = feedPath;
    }

    /**
     *
     * @param context the request context
     * @param restart not used
     * @exception PrefixedException if the file cannot be read or the feed reports an error
     */
    @Override
    public void read(final ODataRequest context, final boolean restart) throws PrefixedException {
        final byte b[] = new byte[2048];
        InputStream in = null;
        final String path = basePath + suffix;
        try {
            String filePath = path;
            if (filePath.startsWith("file://")) {
                filePath = filePath.substring(7);
            }
            filePath = XmlEscaper.resolvePath(context, filePath);

            in = new FileInputStream(filePath);
            // Reset on every read so bytes held back from an earlier file never join this one.
            pending = new byte[0];
            int httpCode = 0;
            feedHandler = new FeedHandler(context);

            int len = 0;
            while ((len = in.read(b)) != -1) {
                feedHandler.append(decode(b, len));
            }
            // Checked only after the whole file has been fed to the handler.
            if (feedHandler.getErrorCode() != null) {
                throw new PrefixedException(feedHandler.getErrorCode(),
                        feedHandler.getErrorMessage());
            }
        } catch (final IOException ioe) {
            throw new PrefixedException("rsb:call", "The feed file " + path +
                    " could not be read because of the following error. " +
                    StringUtil.getMessage(ioe));
        } finally {
            // Close errors are ignored so they cannot replace the read's own outcome.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
    }

    private byte[] pending = new byte[0];

    /**
     * Decodes a chunk of UTF-8; a character split at the chunk's end is kept for the next chunk.
     */
    private String decode(byte[] chunk, int len) {
        byte[] data = java.util.Arrays.copyOf(pending, pending.length + len);
        System.arraycopy(chunk, 0, data, pending.length, len);
        int end = data.length;
        int lead = end - 1;
        // Steps back over at most three continuation bytes (10xxxxxx) to find the last lead byte.
        while (lead > 0 && lead > end - 4 && (data[lead] & 0xC0) == 0x80) {
            lead--;
        }
        int b = data.length == 0 ? 0 : data[lead] & 0xFF;
        // Expected character length from the lead byte, e.g. 0xE2 starts a 3-byte character.
        int size = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
        // An incomplete tail waits in pending, e.g. a chunk ending E2 82: end - lead is 2 < 3, so
        // both bytes go to the next chunk.
        if (end - lead < size) {
            end = lead;
        }
        pending = java.util.Arrays.copyOfRange(data, end, data.length);
        return StringUtil.fromUtf8(data, 0, end);
    }
}

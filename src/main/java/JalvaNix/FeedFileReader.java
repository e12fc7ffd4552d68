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
     * @param pluginCache the base path of the feed file
     */
    public FeedFileReader(final String pluginCache) {
        basePath = pluginCache;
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
            int httpCode = 0;
            feedHandler = new FeedHandler(context);

            int len = 0;
            while ((len = in.read(b)) != -1) {
                final String s = StringUtil.fromUtf8(b, 0, len);
                feedHandler.append(s);
            }
            if (feedHandler.getErrorCode() != null) {
                throw new PrefixedException(feedHandler.getErrorCode(),
                        feedHandler.getErrorMessage());
            }
        } catch (final IOException ioe) {
            throw new PrefixedException("rsb:call", "The feed file " + path +
                    " could not be read because of the following error. " +
                    StringUtil.getMessage(ioe));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
    }
}

package JalvaNix;

import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an RSS feed as its text arrives. The channel's elements go to the request's result item and each item to
 * the request's results; an error element (code attribute, message text) is the feed's error. The channel and its
 * items are also kept, the channel first.
 */
public class FeedHandler {
    private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=/]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private ODataRequest request;
    private String errorCode;
    private String errorMessage;
    private final StringBuilder buffer = new StringBuilder();
    private final StringBuilder text = new StringBuilder();
    private final Stack<String> path = new Stack<String>();
    private final Vector<AttributeItem> feed = new Vector<AttributeItem>();
    private AttributeItem item;
    private String code;

    public FeedHandler(ODataRequest request) {
        this.request = request;
        feed.add(new AttributeItem("channel"));
    }

    public void append(String s) throws PrefixedException {
        buffer.append(s);
        int start;
        while ((start = buffer.indexOf("<")) >= 0) {
            text.append(XmlEscaper.unescape(buffer.substring(0, start)));
            buffer.delete(0, start);
            String close = buffer.indexOf("<!--") == 0 ? "-->" : buffer.indexOf("<![CDATA[") == 0 ? "]]>" : ">";
            int end = buffer.indexOf(close);
            if (end < 0) {
                return;
            }
            String tag = buffer.substring(0, end + close.length());
            buffer.delete(0, end + close.length());
            if (tag.startsWith("<![CDATA[")) {
                text.append(tag, 9, tag.length() - 3);
            } else if (tag.startsWith("</")) {
                endElement();
            } else if (!tag.startsWith("<!") && !tag.startsWith("<?")) {
                startElement(tag);
                if (tag.endsWith("/>")) {
                    endElement();
                }
            }
        }
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private void startElement(String tag) {
        String name = tag.substring(1, tag.length() - (tag.endsWith("/>") ? 2 : 1)).trim().split("\\s+")[0];
        path.push(name);
        text.setLength(0);
        if (localName(name).equals("item")) {
            item = new AttributeItem("item");
        } else if (localName(name).equals("error")) {
            Matcher m = ATTRIBUTE.matcher(tag);
            code = name;
            while (m.find()) {
                if (m.group(1).equals("code")) {
                    code = XmlEscaper.unescape(m.group(3) != null ? m.group(3) : m.group(4));
                }
            }
        }
    }

    private void endElement() throws PrefixedException {
        String name = path.pop();
        String parent = path.isEmpty() ? "" : localName(path.peek());
        String value = text.toString();
        text.setLength(0);
        if (localName(name).equals("error")) {
            errorCode = code;
            errorMessage = value.trim();
        } else if (localName(name).equals("item") && item != null) {
            feed.add(item);
            if (request != null) {
                request.addResult(item);
            }
            item = null;
        } else if (parent.equals("item") && item != null) {
            item.putValue(name + "#", value);
        } else if (parent.equals("channel")) {
            feed.get(0).putValue(name + "#", value);
            if (request != null) {
                request.getResultItem().putValue(name + "#", value);
            }
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Vector<AttributeItem> getFeed() {
        return feed;
    }
}

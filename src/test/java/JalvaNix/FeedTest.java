package JalvaNix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class FeedTest {
    // the euro sign of the title straddles the reader's 2048-byte chunks
    static final String PAD = new String(new char[2006]).replace('\0', ' ');

    static File feedFile(File dir, String name, String body) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), ("<rss version=\"2.0\"><channel>" + body + "</channel></rss>").getBytes("UTF-8"));
        return file;
    }

    static ODataRequest request() {
        return new ODataRequest(null, null, null, null, null, 0);
    }

    @Test
    public void feedFileGoesIntoTheRequestItems() throws Exception {
        File dir = Files.createTempDirectory("p5feed").toFile();
        String body = PAD + "<title>Price \u20ac &amp; more</title><item><x:id>1</x:id><tag>a</tag><tag>b</tag></item>"
                + "<item><x:id><![CDATA[<2>]]></x:id></item>";
        ODataRequest req = request();
        new FeedFileReader("file://" + feedFile(dir, "f.rss", body).getPath()).read(req, false);
        assertEquals("Price \u20ac & more", req.getResultItem().getValue("title"));
        assertEquals(2, req.getResults().size());
        assertEquals("b", req.getResults().get(0).getValue("tag#2"));
        assertEquals("<2>", req.getResults().get(1).getValue("x:id"));

        try {
            new FeedFileReader(feedFile(dir, "e.rss", "<rsb:error code=\"rsb:feed\">Bad feed</rsb:error>").getPath())
                    .read(request(), false);
            fail("the feed's error is thrown");
        } catch (PrefixedException e) {
            assertEquals("rsb:feed", e.getSource());
            assertEquals("Bad feed", e.getMessage());
        }
        try {
            new FeedFileReader(new File(dir, "missing.rss").getPath()).read(request(), false);
            fail();
        } catch (PrefixedException e) {
            assertEquals("rsb:call", e.getSource());
        }
    }

    @Test
    public void savedFeedsLoadFromMemoryAndDisk() throws Exception {
        ODataRequest req = request();
        Vector feed = new Vector();
        AttributeItem channel = new AttributeItem("channel");
        channel.putValue("title", "mem");
        feed.add(channel);
        for (String id : new String[] { "1", "2" }) {
            AttributeItem item = new AttributeItem("item");
            item.putValue("id", id);
            feed.add(item);
        }
        req.cache.put("rsbcache://local/mem/k", feed);
        new SavedFeedLoader("rsbcache://local/mem/k").loadFeedInto(req, false);
        assertEquals("mem", req.getResultItem().getValue("title"));
        assertEquals("1", req.getResults().get(0).getValue("id"));
        assertEquals("2", req.getResults().get(1).getValue("id"));

        File dir = Files.createTempDirectory("p5saved").toFile();
        feedFile(dir, "k 1", "<title>disk</title><item><id>3</id></item>");
        req = request();
        req.contextStack.push(dir.getPath());
        new SavedFeedLoader("rsbcache://local/disk/k&#32;1").loadFeedInto(req, false);
        assertEquals("disk", req.getResultItem().getValue("title"));
        assertEquals("3", req.getResults().get(0).getValue("id"));

        for (String url : new String[] { "http://x/feed", "rsbcache://local/mem/none" }) {
            try {
                new SavedFeedLoader(url).loadFeedInto(request(), false);
                fail();
            } catch (PrefixedException e) {
                assertEquals("rsb:saved_feed", e.getSource());
            }
        }
    }
}

package JalvaNix;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

public class ScriptItemTest {

    @Test
    public void itemHoldsNamedIndexedAndCountedValues() throws Exception {
        AttributeItem item = new AttributeItem("row");
        item.putValue("name", "Ann");
        item.putValue("data:city", "Oslo");
        item.putValue("tag#", "a");
        item.putValue("tag#", "b");
        item.putValue("tag#2", "B");
        assertEquals("Ann", item.getValue("NAME"));
        assertEquals("Oslo", item.getValue("data:city"));
        assertEquals("2", item.getValue("tag#"));
        assertEquals("a", item.getValue("tag#1"));
        assertEquals("B", item.getValueAt("tag", 2));
        assertEquals(2, item.countValues("tag"));
        assertEquals(1, item.countMatches("tag#2", false));
        assertEquals(0, item.countMatches("tag#3", false));
        try {
            item.getValue("tag");
            fail("a multi-valued read needs an index");
        } catch (PrefixedException e) {
            assertEquals("rsb:item", e.getSource());
        }
        item.putValue("name", "Bo");
        assertEquals("Bo", item.getValue("name"));
        assertFalse(item.tryPutValue("x#y", "1"));
        item.putValueAt("tag", "third", 2);
        assertEquals("third", item.getValue("tag#3"));
    }

    @Test
    public void wildcardsSelectCountAndClearByPrefix() throws Exception {
        AttributeItem item = new AttributeItem("row");
        item.putValue("data:a", "1");
        item.putValue("data:b", "2");
        item.putValue("other:a", "3");
        item.putValue("plain", "4");
        Vector names = item.searchMatches("data:*", false);
        assertEquals(2, names.size());
        assertEquals("2", item.getValue("data:*#"));
        assertEquals(3, item.searchMatches("*:a", false).size() + item.searchMatches("plain", false).size());
        AttributeItem selected = item.select("data:*", false);
        assertEquals("1", selected.getValue("data:a"));
        assertEquals("2", selected.getValue("data:b"));
        assertNull(selected.getValue("other:a"));
        item.clearValues("data:*");
        assertNull(item.getValue("data:a"));
        assertEquals("3", item.getValue("other:a"));
        item.clearValues("*");
        assertNull(item.getValue("plain"));
    }

    @Test
    public void caseFlagVectorsCopyMergeAndChildren() throws Exception {
        AttributeItem cs = new AttributeItem("cs", true, true);
        cs.putValue("Name", "x");
        assertTrue(cs.isEnabled());
        assertNull(cs.getValue("name"));
        assertEquals("x", cs.getValue("Name"));
        try {
            cs.setEnabled(false);
            fail("an item with attributes stays case-sensitive");
        } catch (PrefixedException expected) {
        }

        AttributeItem item = new AttributeItem("item");
        item.setVectorValue("list", new Vector(Arrays.asList("p", "q")));
        assertEquals(Arrays.asList("p", "q"), item.findVector("list", false));
        AttributeItem copy = AttributeItem.copy(item, false);
        item.clearValues("*");
        assertEquals("q", copy.getValue("list#2"));

        AttributeItem other = new AttributeItem("other");
        other.putValue("extra", "e");
        copy.mergeFrom(other, false);
        assertEquals("e", copy.getValue("extra"));
        assertEquals("p", copy.getValue("list#1"));

        AttributeItem parent = new AttributeItem("parent");
        parent.putValue("inherited", "yes");
        copy.addChild(parent);
        assertEquals("yes", copy.getValue("inherited"));
        assertNull(copy.lookupValue("inherited", false));
    }

    @Test
    public void hashModeRowsAsBaseProcedureWritesThem() throws Exception {
        HashMap columns = new HashMap();
        columns.put("Id", 0);
        columns.put("Title", 1);
        AttributeSet values = new AttributeSet(true, columns, new Vector(Arrays.asList("k1", "Hello")), null);
        AttributeItem row = new AttributeItem(null, values);
        assertTrue(row.isHashBased());
        assertEquals("Hello", row.getValue("Title"));
        assertNull(row.getValue("title"));
        assertEquals("k1", row.getValueByIndex(0));
        assertSame(columns, row.getKeyIndex());
        assertEquals(2, row.getHashValues().size());
        row.putValue("Extra", "x");
        assertEquals("x", row.getValueByIndex(2));
        AttributeItem selected = row.select("T*", false);
        assertEquals("Hello", selected.getValue("Title"));

        HashMap named = new HashMap();
        named.put("data:city", 0);
        AttributeSet prefixed = new AttributeSet(true, named, new Vector(Arrays.asList("Oslo")), new Vector(Arrays.asList("data")));
        assertEquals("Oslo", prefixed.getValue("city"));
        assertEquals("Oslo", AttributeSet.deepCopy(prefixed).getValue("city"));
    }
}

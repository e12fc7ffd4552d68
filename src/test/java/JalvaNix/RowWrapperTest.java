package JalvaNix;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.Test;

public class RowWrapperTest {

    static Argument column(String name, int type, boolean nullable) {
        return new Argument(0, null, null, "t", name, type, 20, 12, 12, 3, nullable, false, false, true, false, false,
                false, null, null, null);
    }

    static RowList rows(Argument[] columns, Object[]... rows) {
        return new RowList(columns, new ArrayList<Object[]>(Arrays.asList(rows)));
    }

    static ColumnOverride override(String name, String type, String precision, String scale) {
        ColumnOverride o = new ColumnOverride();
        o.columnName = name;
        o.dataType = type;
        o.precision = precision;
        o.scale = scale;
        return o;
    }

    @Test
    public void convertingRowSetOverridesColumnsAndConvertsValues() throws Exception {
        Argument[] columns = { column("id", Types.INTEGER, false), column("amount", Types.VARCHAR, true),
                column("data", Types.BLOB, true), column("note", Types.VARCHAR, false) };
        RowList inner = rows(columns, new Object[] { 7, "12.50", new ByteArrayBlob(new byte[] { 1, 2 }), "x" },
                new Object[] { 8, "abc", null, "y" });
        ExpressionList<ColumnOverride> overrides = new ExpressionList<ColumnOverride>();
        overrides.add(override("amount", "DOUBLE", "10", "2"));
        overrides.add(override("data", "LONGVARBINARY", null, null));
        overrides.add(override("id", "VARCHAR", null, null));
        ConvertingRowSet set = new ConvertingRowSet(inner, null, overrides, new ConversionOptions(), false);

        Argument[] converted = set.getColumns();
        assertEquals(Types.DOUBLE, converted[1].getDataType());
        assertEquals(10, converted[1].getPrecision());
        assertEquals(2, converted[1].getScale());
        assertEquals(20, converted[1].getDisplaySize());
        assertEquals(Types.LONGVARBINARY, converted[2].getDataType());
        assertSame(columns[3], converted[3]);
        assertFalse(converted[3].isNullable());

        assertTrue(set.next());
        assertEquals("7", set.getValue(0));
        assertEquals(12.5, set.getValue(1));
        assertEquals(12.5, set.getValue(1, Types.DOUBLE));
        InputStream data = (InputStream) set.getValue(2);
        assertEquals(2, data.read(new byte[4]));
        assertEquals("x", set.getValue(3));
        assertTrue(set.next());
        assertNull(set.getValue(2));
        try {
            set.getValue(1);
            fail("abc is no number");
        } catch (PrefixedException expected) {
            assertEquals("NumberValueCast", expected.getSource());
        }
        assertFalse(set.next());
    }

    @Test
    public void allNullableMakesEveryColumnNullable() throws Exception {
        Argument[] columns = { column("id", Types.INTEGER, false), column("note", Types.VARCHAR, true) };
        ConvertingRowSet set = new ConvertingRowSet(rows(columns), null, new ExpressionList<ColumnOverride>(),
                new ConversionOptions(), true);
        assertTrue(set.getColumns()[0].isNullable());
        assertTrue(set.getColumns()[1].isNullable());
        assertEquals(Types.INTEGER, set.getColumns()[0].getDataType());
    }

    @Test
    public void mappedResultSetRemapsColumnsByName() throws Exception {
        Argument[] columns = { column("id", Types.INTEGER, false), column("name", Types.VARCHAR, true),
                column("city", Types.VARCHAR, true) };
        MappedResultSet set = new MappedResultSet(new ExecutionContext(),
                SqlStatement.parse("SELECT city, id FROM people"), rows(columns, new Object[] { 1, "Ann", "Oslo" }));
        assertEquals(2, set.getColumnCount());
        assertEquals("city", set.getColumns()[0].getName());
        assertTrue(set.next());
        assertEquals("Oslo", set.getValue(0));
        assertEquals(1, set.getValue(1));
        assertEquals("1", set.getValue(1, Types.VARCHAR));
        assertEquals(1, set.getRowCount());

        set = new MappedResultSet(new ExecutionContext(), SqlStatement.parse("SELECT * FROM people"),
                rows(columns, new Object[] { 1, "Ann", "Oslo" }));
        assertEquals(3, set.getColumnCount());
        assertTrue(set.next());
        assertEquals("Ann", set.getValue(1));
    }

    @Test
    public void maxValueResultSetTracksTheMaximum() throws Exception {
        Argument[] columns = { column("id", Types.INTEGER, false), column("modified", Types.TIMESTAMP, true) };
        Timestamp max = Timestamp.valueOf("2024-03-02 00:00:00");
        MaxValueSettings settings = new MaxValueSettings();
        settings.columnName = "MODIFIED";
        MaxValueResultSet set = new MaxValueResultSet(rows(columns, new Object[] { 3, "2024-01-05 10:00:00" },
                new Object[] { 9, max }, new Object[] { 4, null }, new Object[] { 2, "2023-12-31 23:59:59" }), settings);
        while (set.next()) {
        }
        assertEquals(0, new DateParser(max).compareTo((DateParser) set.getMax()));

        settings.columnName = "id";
        set = new MaxValueResultSet(rows(columns, new Object[] { 3, null }, new Object[] { 9, null }, new Object[] { 4, null }),
                settings);
        while (set.next()) {
        }
        assertEquals(9, set.getMax());
    }

    @Test
    public void rowPageFillsAndFlushes() throws Exception {
        List<Object> flushed = new ArrayList<Object>();
        RowPage page = new RowPage(p -> flushed.add(p.getValue(1, 0)), new String[] { "a", "b" }, null, 2, new int[] { 0, 2 });
        try {
            page.setValue(0, "x");
            fail("no row yet");
        } catch (PrefixedException expected) {
            assertEquals("Invalid row.", expected.getMessage());
        }
        page.addRow();
        page.setValue(0, "a1");
        page.addRow();
        page.setValue(0, "a2");
        page.setValue(1, "b2");
        assertEquals(2, page.getRowCount());
        assertEquals("b2", page.getValue(1, 1));
        assertNull(page.getValue(0, 1));
        try {
            page.addRow();
            fail("page is full");
        } catch (PrefixedException expected) {
            assertEquals("Too many rows added to the page.", expected.getMessage());
        }
        try {
            page.setValue(2, "x");
            fail("no third column");
        } catch (PrefixedException expected) {
            assertEquals("Invalid column index", expected.getMessage());
        }
        page.flush();
        assertEquals(Arrays.asList((Object) "a2"), flushed);
        page.reset();
        assertEquals(0, page.getRowCount());
    }

    @Test
    public void byteArrayBlobReadsItsBytes() throws Exception {
        ByteArrayBlob blob = new ByteArrayBlob(new byte[] { 10, 20, 30, 40 });
        assertEquals(4, blob.length());
        assertArrayEquals(new byte[] { 20, 30 }, blob.getBytes(2, 2));
        InputStream in = blob.getBinaryStream(3, 2);
        assertEquals(30, in.read());
        assertEquals(40, in.read());
        assertEquals(-1, in.read());
        assertArrayEquals(new byte[0], new ByteArrayBlob(new byte[0]).getBytes(1, 0));
        try {
            blob.getBytes(5, 1);
            fail("past the end");
        } catch (SQLException expected) {
            assertEquals("Index out of range: The 'pos' must be between 1 and 4.", expected.getMessage());
        }
        try {
            blob.getBytes(2, 4);
            fail("too long");
        } catch (SQLException expected) {
            assertEquals("Length out of range: The 'length' must be less than 4.", expected.getMessage());
        }
        try {
            blob.setBytes(1, new byte[1]);
            fail("read-only");
        } catch (SQLException expected) {
            assertEquals("setBytes() is not supported.", expected.getMessage());
        }
    }

    // NTILE(tiles) over a partition of size rows
    static List<Object> ntile(NtileCounter cursor, int tiles, int size) {
        List<Object> values = new ArrayList<Object>();
        for (int row = 0; row < size; row++) {
            cursor.advance(tiles, size, row == 0);
            values.add(cursor.getValue());
        }
        return values;
    }

    @Test
    public void rangeCursorNumbersTiles() {
        NtileCounter cursor = new NtileCounter(1);
        assertEquals(Arrays.asList((Object) 1L, 1L, 1L, 2L, 2L, 2L, 3L, 3L), ntile(cursor, 3, 8));
        assertEquals(Arrays.asList((Object) 1L, 1L, 2L, 3L), ntile(cursor, 3, 4));
        assertEquals(Arrays.asList((Object) 5L, 5L, 6L), ntile(new NtileCounter(5), 2, 3));
    }

    @Test
    public void matcherCursorFindsGroups() {
        MatcherCursor cursor = new MatcherCursor("a1 b22", Pattern.compile("([a-z])(\\d+)").matcher("a1 b22"));
        assertTrue(cursor.hasMatch());
        assertEquals("1", cursor.group(2));
        assertTrue(cursor.find());
        assertEquals("b", cursor.group(1));
        assertFalse(cursor.find());
        cursor.reset();
        assertEquals("a", cursor.group(1));
        assertFalse(new MatcherCursor("xyz", Pattern.compile("\\d").matcher("xyz")).hasMatch());
    }
}

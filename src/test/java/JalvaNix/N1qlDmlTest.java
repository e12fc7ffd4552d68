package JalvaNix;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

// Tables: N1qlTranslateTest's
public class N1qlDmlTest {

    // The rows of a temp table that a bulk statement reads
    static class Rows implements BatchRowReader {
        private final String[] columns;
        private final String[][] rows;
        private int row = -1;

        Rows(String[] columns, String[]... rows) {
            this.columns = columns;
            this.rows = rows;
        }

        public boolean next() {
            return ++row < rows.length;
        }

        public boolean hasValue(int index) {
            return rows[row][index] != null;
        }

        public String getString(int index) {
            return rows[row][index];
        }

        public int indexOf(String column) {
            return Arrays.asList(columns).indexOf(column);
        }

        public int getCount() {
            return rows.length;
        }
    }

    static CouchbaseDmlQuery dml() {
        return new CouchbaseDmlQuery(new N1qlQueryType(), N1qlTranslateTest.schemas, N1qlTranslateTest.cache);
    }

    static String n1ql(CouchbaseDmlQuery dml, String sql, boolean enhancedSql) throws Exception {
        return N1qlTranslateTest.translate(dml, sql, enhancedSql);
    }

    static final String RETURNING = " RETURNING META().id AS `Document.Id`";

    @Test
    public void insertAndUpsertWriteKeyValueRows() throws Exception {
        assertEquals("INSERT INTO `orders`(KEY, VALUE) VALUES (\"k1\", {\"name\":\"bob\",\"qty\":3,\"address\":{\"city\":\"Oslo\"}}), "
                + "(\"k2\", {\"name\":NULL,\"qty\":4,\"address\":{\"city\":NULL}})" + RETURNING,
                n1ql(dml(), "INSERT INTO orders ([Document.Id], name, qty, [address.city]) VALUES ('k1', 'bob', 3, 'Oslo'), "
                        + "('k2', NULL, 4, NULL)", false));
        CouchbaseDmlQuery ttl = dml();
        ttl.setTtlExposed(true);
        assertEquals("UPSERT INTO `orders`(KEY, VALUE, OPTIONS) VALUES (\"k9\", {\"name\":\"n\"}, {\"expiration\":NULLIF(3600, 0)})"
                + RETURNING, n1ql(ttl, "UPSERT INTO orders ([Document.Id], name, [Document.Expiration]) VALUES ('k9', 'n', 3600)", false));
        // without null values, array elements are numbered again
        CouchbaseDmlQuery compact = dml();
        compact.setInsertNulls(false);
        assertEquals("INSERT INTO `orders`(KEY, VALUE) VALUES (\"k9\", {\"tags\":[\"x\",\"z\"]})" + RETURNING,
                n1ql(compact, "INSERT INTO orders ([Document.Id], [tags.0], [tags.1], [tags.2], name) VALUES ('k9', 'x', NULL, 'z', NULL)", false));
    }

    @Test
    public void insertSelectNamesKeyAndDocument() throws Exception {
        assertEquals("INSERT INTO `orders`(KEY `$insertKey`, VALUE `$insertDocument`) SELECT META(`h`).id AS `$insertKey`, "
                + "{\"name\":`h`.`city`} AS `$insertDocument` FROM `b`.`s`.`c` AS `h` WHERE (TONUMBER(`h`.`stars`) > 3) "
                + "AND (`h`.`type` = \"hotel\")" + RETURNING,
                n1ql(dml(), "INSERT INTO orders ([Document.Id], name) SELECT h.[Document.Id], h.city FROM [b.s.c] h WHERE stars > 3", false));
    }

    @Test
    public void updateAndDeleteReturnTheirKeys() throws Exception {
        CouchbaseDmlQuery ttl = dml();
        ttl.setTtlExposed(true);
        assertEquals("UPDATE `orders` USE KEYS [\"k1\"] SET `orders`.`name` = \"z\", `orders`.`qty` = 5, "
                + "META(`orders`).expiration = META(`orders`).expiration" + RETURNING,
                n1ql(ttl, "UPDATE orders SET name = 'z', qty = 5 WHERE [Document.Id] = 'k1'", false));
        assertEquals("DELETE FROM `b`.`s`.`c` AS `b.s.c` WHERE (TONUMBER(`b.s.c`.`stars`) < 2) AND (`b.s.c`.`type` = \"hotel\")"
                + RETURNING, n1ql(dml(), "DELETE FROM [b.s.c] WHERE stars < 2", false));
    }

    @Test
    public void bulkInsertWritesTheRowsOfItsBatch() throws Exception {
        // the temp table holds the columns in another order than the INSERT names them
        Rows rows = new Rows(new String[] { "code", "Document.Id" }, new String[] { "a", "k1" },
                new String[] { null, "k2" }, new String[] { "c", "k3" }, new String[] { "d", "k4" });
        InsertStatement insert = (InsertStatement) SqlStatement
                .parse("INSERT INTO orders ([Document.Id], code) SELECT [Document.Id], code FROM [orders#TEMP]").getStatement();
        ColumnMapping mapping = new ColumnMapping(rows, insert.getSelect().getColumns(), insert.getColumns(), null, null, true);
        TableSchema schema = N1qlTranslateTest.schemas.get("orders");
        mapping.columns[0] = schema.getColumn("Document.Id");
        mapping.columns[1] = schema.getColumn("code");
        CouchbaseDmlQuery dml = dml();
        dml.setBatch(rows, 2, 1);
        dml.setTableInfo(mapping);
        dml.options.setTranslator(dml);
        dml.options.build(insert);
        assertEquals("INSERT INTO `orders`(KEY, VALUE) VALUES (\"k2\", {\"code\":NULL}), (\"k4\", {\"code\":\"d\"})" + RETURNING,
                dml.options.getQuery());
        assertEquals("[k2, k4]", dml.getGeneratedKeys().toString());
    }

    @Test
    public void childRowsAreWrittenInsideTheirDocument() throws Exception {
        assertEquals("UPDATE `orders` AS `orders_items` USE KEYS [\"k1\"] SET `orders_items`.`items` = "
                + "ARRAY_APPEND(IFMISSINGORNULL(`orders_items`.`items`, []), {\"sku\":\"A\",\"price\":2.5}, {\"sku\":\"B\",\"price\":1})"
                + RETURNING, n1ql(dml(), "INSERT INTO orders_items ([Document.Id], sku, price) VALUES ('k1', 'A', 2.5), ('k1', 'B', 1)", false));
        // a key that is not a literal picks the documents by a condition
        assertEquals("UPDATE `orders` AS `orders_items` SET `orders_items`.`items` = ARRAY_APPEND(IFMISSINGORNULL("
                + "`orders_items`.`items`, []), {\"sku\":\"A\"}) FOR `$key0`:`$value0` IN `orders_items`.`items` "
                + "WHEN META(`orders_items`).id = UPPER(\"k1\") END" + RETURNING,
                n1ql(dml(), "INSERT INTO orders_items ([Document.Id], sku) VALUES (UPPER('k1'), 'A')", false));
        assertEquals("UPDATE `orders` AS `orders_items` USE KEYS [\"k1\"] SET `$value0`.`price` = 3 FOR `$key0`:`$value0` "
                + "IN `orders_items`.`items` WHEN META(`orders_items`).id = \"k1\" AND `$value0`.`sku` = \"A\" END" + RETURNING,
                n1ql(dml(), "UPDATE orders_items SET price = 3 WHERE [Document.Id] = 'k1' AND sku = 'A'", false));
        // with enhanced SQL a child row's key names its document and its positions
        assertEquals("UPDATE `orders` AS `orders_items_parts` USE KEYS [\"k\"] SET `$value1`.`parts` = ARRAY `$value0` "
                + "FOR `$key0`:`$value0` IN `$value1`.`parts` WHEN NOT (CONCAT(META(`orders_items_parts`).id, '$', "
                + "TOSTRING(`$key1`), '$', TOSTRING(`$key0`)) = \"k$1$2\") END FOR `$key1`:`$value1` IN "
                + "`orders_items_parts`.`items` END" + RETURNING,
                n1ql(dml(), "DELETE FROM orders_items_parts WHERE [Document.Id] = 'k$1$2'", true));
    }
}

package JalvaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class N1qlTranslateTest {

    static final Hashtable<String, TableSchema> schemas = new Hashtable<String, TableSchema>();
    static final SchemaCache cache = new SchemaCache(false, null);
    static final SchemaCache analyticsCache = new SchemaCache(true, null);

    // Tables as the driver loads them: the table's options into the SchemaCache, its columns into a TableSchema
    static {
        try {
            String[] key = { "other:IsKey", "true" };
            String[] parent = { "other:IsParentRef", "true" };
            table(cache, "orders", new String[] { "other:Bucket", "orders" }, column("Document.Id", key),
                    column("name"), column("qty", Types.INTEGER), column("address.city", "other:PathSpec", "{"),
                    column("Document.Expiration", Types.BIGINT, "other:IsTTL", "true"), column("code", Types.NVARCHAR));
            table(cache, "orders_items", child("orders", "items", "[", "false"), column("Document.Id", key),
                    column("Document.Parent", parent), column("sku"), column("price", Types.DOUBLE));
            table(cache, "orders_items_parts", child("orders", "items_parts", "[{[", "false"),
                    column("Document.Id", key), column("Document.Parent", parent), column("pn"));
            // a.x is an array of strings inside the object a
            table(cache, "orders_a_x", child("orders", "a_x", "{[", "true"), column("Document.Id", key),
                    column("Document.Parent", parent), column("value"));
            table(cache, "b.s.c", new String[] { "other:Bucket", "b", "other:Scope", "s", "other:Collection", "c",
                    "other:FlavorExpr", CouchbaseRestClient.urlEncode("`type` = \"hotel\"") },
                    column("Document.Id", key), column("city"), column("stars", Types.INTEGER));
            table(analyticsCache, "Default.sales", new String[] { "other:Dataverse", "Default", "other:Bucket", "sales" },
                    column("Document.Id", key), column("total", Types.DOUBLE));
            table(analyticsCache, "Default.sales_lines", new String[] { "other:Dataverse", "Default",
                    "other:Bucket", "sales", "other:ChildPath", "lines", "other:PathSpec", "[" },
                    column("Document.Id", key), column("item"));
        } catch (PrefixedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void table(SchemaCache cache, String name, String[] options, Argument... columns) throws PrefixedException {
        cache.addTableFromEntry(new TableInfo(null, null, name, "TABLE", null, null, false, Arrays.asList(options)));
        schemas.put(name.toLowerCase(), new TableSchema(columns));
    }

    static String[] child(String bucket, String path, String spec, String isArray) {
        return new String[] { "other:Bucket", bucket, "other:ChildPath", path, "other:PathSpec", spec,
                "other:IsArray", isArray };
    }

    static Argument column(String name, String... props) {
        return column(name, Types.VARCHAR, props);
    }

    static Argument column(String name, int type, String... props) {
        Hashtable<String, String> meta = new Hashtable<String, String>();
        meta.put("other:Field", name);
        meta.put("other:PathSpec", "");
        for (int i = 0; i < props.length; i += 2) {
            meta.put(props[i], props[i + 1]);
        }
        return new Argument(0, "CData", "Couchbase", null, null, name, name, type, 2000, 0, 0, true, false, false,
                true, false, false, false, "", "", meta);
    }

    // The Query service path: LegacyStatementFormatter in N1qlQueryType options
    static String n1ql(String sql, boolean enhancedSql) throws Exception {
        return translate(new LegacyStatementFormatter(new N1qlQueryType(), schemas, cache), sql, enhancedSql);
    }

    static String translate(CouchbaseQueryTranslator translator, String sql, boolean enhancedSql) throws Exception {
        translator.options.setTranslator(translator);
        translator.setEnhancedSql(enhancedSql);
        translator.options.build(SqlStatement.parse(sql).getStatement());
        return translator.options.getQuery();
    }

    static String analytics(String sql) throws Exception {
        return translate(new AnalyticsTranslator(new DefaultQueryOptions(), schemas, analyticsCache), sql, true);
    }

    static void assertFails(String message, String sql, CouchbaseQueryTranslator translator) {
        try {
            translate(translator, sql, false);
            fail(sql);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void selectWritesKeyspacesFlavorFiltersAndConversions() throws Exception {
        LegacyStatementFormatter translator = new LegacyStatementFormatter(new N1qlQueryType(), schemas, cache);
        assertEquals("SELECT `h`.`city` AS `city`, TOSTRING(`h`.`stars`) AS `s` FROM `b`.`s`.`c` AS `h` "
                + "WHERE (TONUMBER(`h`.`stars`) >= 4 AND `h`.`city` IS NOT VALUED) AND (`h`.`type` = \"hotel\")",
                translate(translator, "SELECT h.city, CAST(stars AS VARCHAR) s FROM [b.s.c] h WHERE stars >= 4 AND city IS NULL", false));
        ProjectionEntry city = translator.getProjections().get(0);
        assertEquals("h.city " + Types.VARCHAR, city.table + "." + city.columnName + " " + city.typeOverride);

        assertEquals("SELECT `orders`.`address`.`city` AS `address.city`, META(`orders`).expiration AS "
                + "`Document.Expiration` FROM `orders` WHERE `orders`.`name` IS VALUED ORDER BY `orders`.`name` DESC LIMIT 5",
                n1ql("SELECT [address.city], [Document.Expiration] FROM orders WHERE name IS NOT NULL ORDER BY name DESC LIMIT 5", false));
    }

    @Test
    public void documentIdConditionsBecomeUseKeys() throws Exception {
        assertEquals("SELECT `o`.`name` AS `name` FROM `orders` AS `o` USE KEYS [\"a\",\"b\"] WHERE TONUMBER(`o`.`qty`) = 1",
                n1ql("SELECT o.name FROM orders o WHERE [Document.Id] IN ('a', 'b') AND qty = 1", false));
        assertEquals("SELECT `orders`.`name` AS `name` FROM `orders` WHERE META(`orders`).id = \"a\" OR TONUMBER(`orders`.`qty`) = 1",
                n1ql("SELECT name FROM orders WHERE [Document.Id] = 'a' OR qty = 1", false));
    }

    @Test
    public void joinsUseKeysAndChildTablesUnnest() throws Exception {
        assertEquals("SELECT `a`.`name` AS `name` FROM `orders` AS `a` INNER JOIN `b`.`s`.`c` AS `h` ON KEYS `a`.`name` "
                + "WHERE `h`.`type` = \"hotel\"",
                n1ql("SELECT a.name FROM orders a JOIN [b.s.c] h ON h.[Document.Id] = a.name", false));
        assertEquals("SELECT `o`.`name` AS `name`, `p`.`pn` AS `pn` FROM `orders` AS `o` UNNEST `o`.`items` AS `orders_items` "
                + "UNNEST `orders_items`.`parts` AS `p`",
                n1ql("SELECT o.name, p.pn FROM orders o JOIN orders_items_parts p ON o.[Document.Id] = p.[Document.Id]", false));
        // with enhanced SQL a child row's key is its document's key and its positions
        assertEquals("SELECT CONCAT(META(`orders$root`).id, '$', TOSTRING(UNNEST_POSITION(`orders_a_x`))) AS `Document.Id`, "
                + "META(`orders$root`).id AS `Document.Parent`, `orders_a_x` AS `value` FROM `orders` AS `orders$root` "
                + "UNNEST `orders$root`.`a`.`x` AS `orders_a_x`",
                n1ql("SELECT [Document.Id], [Document.Parent], value FROM orders_a_x", true));
        assertFails("Joins not involving a primary key are not supported when querying without Support Enhanced SQL",
                "SELECT a.name FROM orders a JOIN [b.s.c] h ON h.city = a.name",
                new LegacyStatementFormatter(new N1qlQueryType(), schemas, cache));
    }

    @Test
    public void childJoinsOutsideTheFamilyRulesAreRefused() throws Exception {
        assertFails("Failure during family join analysis: Non-equals comparisons in child table joins are not supported "
                + "without enhanced SQL mode; Child joins that are not on keys are not supported without enhanced SQL mode",
                "SELECT o.name FROM orders o JOIN orders_items i ON o.qty > i.price",
                new LegacyStatementFormatter(new N1qlQueryType(), schemas, cache));
        assertFails("Failure during family join analysis: Complex criteria on child table joins are not supported "
                + "without enhanced SQL mode", "SELECT o.name FROM orders o JOIN orders_items i ON o.[Document.Id] = 'x'",
                new LegacyStatementFormatter(new N1qlQueryType(), schemas, cache));
    }

    @Test
    public void functionsAreMappedToN1ql() throws Exception {
        assertEquals("SELECT (CASE WHEN TONUMBER(`orders`.`qty`) > 1 THEN \"many\" ELSE \"one\" END) AS `c`, "
                + "CEIL(TONUMBER(`orders`.`qty`)) AS `ce`, "
                + "(POSITION(REVERSE(TOSTRING(`orders`.`name`)),REVERSE(TOSTRING(\"ab\"))) = 0) AS `e`, "
                + "default:`fn`(`orders`.`name`) AS `u` FROM `orders`",
                n1ql("SELECT CASE WHEN qty > 1 THEN 'many' ELSE 'one' END c, CEILING(qty) ce, ENDSWITH(name, 'ab') e, "
                        + "default.fn(name) u FROM orders", false));
        // EXPR compares two strings as strings, numbers as numbers
        assertEquals("SELECT (TOSTRING(`orders`.`name`) < TOSTRING(\"ab\")) AS `e`, (TONUMBER(`orders`.`qty`) = TONUMBER(1)) AS `q` "
                + "FROM `orders`", n1ql("SELECT EXPR('<', name, 'ab') e, EXPR('=', qty, 1) q FROM orders", false));
    }

    @Test
    public void untranslatableFunctionsAreRefused() {
        LegacyStatementFormatter translator = new LegacyStatementFormatter(new N1qlQueryType(), schemas, cache);
        assertFails("Unknown date part: fortnight", "SELECT DATEDIFF(fortnight, name, name) FROM orders", translator);
        assertFails("Unknown date part: fortnight", "SELECT DATENAME(fortnight, name) FROM orders",
                new LegacyStatementFormatter(new N1qlQueryType(), schemas, cache));
        assertFails("Unknown date part: fortnight", "SELECT DATE_TRUNC2(fortnight, name) FROM orders",
                new LegacyStatementFormatter(new N1qlQueryType(), schemas, cache));
    }

    @Test
    public void collectModeListsWhatCannotBeTranslated() throws Exception {
        // the options ask for collection; nothing else sets it
        QueryOptions options = new N1qlQueryType() {
            @Override
            public boolean isCollectErrors() {
                return true;
            }
        };
        LegacyStatementFormatter translator = new LegacyStatementFormatter(options, schemas, cache);
        String sql = "SELECT a.name, DOCUMENT(*) FROM orders a, [b.s.c] h WHERE a.qty IN (SELECT stars FROM [b.s.c])";
        assertEquals("SELECT `a`.`name` AS `name` FROM `orders` AS `a`, `b`.`s`.`c` AS `h` WHERE `h`.`type` = \"hotel\"",
                translate(translator, sql, false));
        ArrayList<Object> errors = translator.getCollectedErrors();
        assertEquals(2, errors.size());
        assertTrue(errors.get(0) instanceof FromListStatement);
        assertEquals("DOCUMENT_*", translator.getDocumentAlias());
    }

    @Test
    public void analyticsGetsSqlPlusPlus() throws Exception {
        assertEquals("SELECT `sales_lines`.`item` AS `item`, `sales_lines`.`Document.Id` AS `Document.Id` "
                + "FROM `Default`.`sales` AS `Default.sales$root` UNNEST (SELECT CONCAT(META(`Default.sales$root`).id, '$', "
                + "TOSTRING(ROW_NUMBER() OVER (ORDER BY `$childRow`))) AS `Document.Id`, `$childRow`.* "
                + "FROM `Default.sales$root`.`lines` AS `$childRow`) AS `sales_lines`",
                analytics("SELECT item, [Document.Id] FROM [Default.sales_lines] sales_lines"));
        assertEquals("SELECT `s`.`total` AS `total` FROM `Default`.`sales` AS `s` UNION ALL SELECT `s`.`total` AS `total` "
                + "FROM `Default`.`sales` AS `s`",
                analytics("SELECT s.total FROM [Default.sales] s UNION ALL SELECT s.total FROM [Default.sales] s"));
        AnalyticsTranslator translator = new AnalyticsTranslator(new DefaultQueryOptions(), schemas, analyticsCache);
        assertFails("Only UNION ALL is supported when querying without enhanced SQL",
                "SELECT total FROM [Default.sales] UNION SELECT total FROM [Default.sales]", translator);
        assertFails("Only SELECT queries are supported when using the Analytics service", "DELETE FROM [Default.sales]",
                new AnalyticsTranslator(new DefaultQueryOptions(), schemas, analyticsCache));
    }

    @Test
    public void functionCatalogIsRegisteredWithResultTypes() throws Exception {
        Class.forName("JalvaNix.CapabilityRegistry");
        assertEquals("CEILING", FunctionRegistry.get("CEILING").name);
        assertEquals("CHARINDEX", FunctionRegistry.get("CHARINDEX").name);
        LegacyStatementFormatter translator = new LegacyStatementFormatter(new N1qlQueryType(), schemas, cache);
        translate(translator, "SELECT STARTSWITH(name, 'a') s, DATEPART(year, name) y, MILLIS_TO_STR(qty) m, "
                + "MILLIS_TO_STR(qty, '1111-11-11') f FROM orders", false);
        int[] types = new int[4];
        for (int i = 0; i < 4; i++) {
            types[i] = translator.getProjections().get(i).typeOverride;
        }
        assertEquals(Arrays.toString(new int[] { Types.BOOLEAN, Types.INTEGER, Types.TIMESTAMP, Types.VARCHAR }),
                Arrays.toString(types));
    }
}

package JalvaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class SqlTreeTest {

    private static QueryNode select(String sql) throws PrefixedException {
        return SqlStatement.parse(sql).getSelectCommand();
    }

    private static Expression firstColumnExpression(String sql) throws PrefixedException {
        return select(sql).getColumns().get(0).getExpression();
    }

    @Test
    public void nodeCloneFindAndNames() throws Exception {
        FromListStatement q = (FromListStatement) select(
            "SELECT a, b AS bee, COUNT(x) FROM s.t AS x, (SELECT c FROM u) AS d WHERE a = 1 ORDER BY a");
        FromListStatement copy = (FromListStatement) q.clone();
        copy.getColumns().remove(0);
        copy.getOrderBy().clear();
        assertEquals(3, q.getColumns().size());
        assertEquals(1, q.getOrderBy().size());
        assertEquals(q.toString().replace("a, ", "").replace(" ORDER BY a", ""), copy.toString());

        assertSame(q.getColumns().get(0), q.findField(null, "A"));
        assertSame(q.getColumns().get(1), q.findField(null, "bee"));
        assertSame(q.getColumns().get(2), q.findField(null, "COUNT_x"));
        assertNull(q.findField(null, "COUNT"));
        // a qualifier naming a derived table looks into its query
        assertEquals("c", q.findField("d", "c").getName());

        assertSame(q.getTable(), q.findTable("x"));
        assertSame(q.getTable(), q.findTable("T"));
        assertEquals("", q.getDisplayName());
        assertEquals("t", SqlStatement.parse("UPDATE t SET a = 1").getStatement().getDisplayName());
        assertEquals("SELECT a, b AS bee, COUNT(x) FROM s.t AS x, (SELECT c FROM u) AS d WHERE a = 1 ORDER BY a",
            q.toString());
        assertEquals(q.toString(), new SqlTextRenderer(RenderContext.DEFAULT).render(q));
        // a copy keeps the alias given at construction
        assertEquals("al", ((Identifier) new Identifier(null, "a", "a", null, false, "al").clone()).getAlias());
    }

    @Test
    public void tableRefBuilderAndNames() throws Exception {
        TableRef t = TableRef.builder("db", "s", "t").alias("a").build();
        TableRef renamed = TableRef.builder(t).name("u").build();
        TableRef copy = (TableRef) t.clone();
        TableRef.builder(copy).name("v").build();
        assertEquals("db.s.t", t.qualifiedName());
        assertEquals("[db].[s].[u]", renamed.qualifiedName('[', ']'));
        assertEquals("db.s.t", copy.qualifiedName());
        assertEquals("a", t.getLookupName());
        assertTrue(t.aliasDiffers());
        assertEquals("t", TableRef.builder("t").build().getLookupName());

        QueryNode inner = select("SELECT a FROM base");
        TableRef derived = TableRef.nestedQuery(inner).alias("d").build();
        assertEquals("base", derived.getRoot().getName());
        assertEquals("d", derived.getEffectiveName().equals("NESTED_QUERY") ? "d" : derived.getEffectiveName());
        assertSame(inner, derived.getQueryNode());
    }

    @Test
    public void functionCallDefaultAlias() throws Exception {
        QueryNode q = select("SELECT COUNT(t.a), sch.LEN(name), UPPER(LOWER(n)), ROUND(1.5 + x) FROM t");
        assertEquals("COUNT_t_a", q.getColumns().get(0).getAlias());
        assertEquals("sch_LEN_name", q.getColumns().get(1).getAlias());
        assertEquals("UPPER_LOWER_n", q.getColumns().get(2).getAlias());
        assertEquals("ROUND__x", q.getColumns().get(3).getAlias());
    }

    @Test
    public void binaryExpressionFolding() throws Exception {
        String[][] cases = {
            { "SELECT 1 + 2", "3.0" }, { "SELECT 'a' || 'b'", "ab" }, { "SELECT 'a' + 'b'", "ab" },
            { "SELECT '5' + 2", "7.0" }, { "SELECT 6 & 3", "2.0" }, { "SELECT (1 + 2) * 3", "9.0" },
            { "SELECT 7 % 4", "3.0" }, { "SELECT NULL + 1", null },
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], firstColumnExpression(c[0]).getValue().asString(null));
        }
        assertEquals(ValueType.NULL, firstColumnExpression("SELECT a + 1 FROM t").getValue().getType());
        for (String bad : new String[] { "SELECT 'x' * 2", "SELECT 1 / 0" }) {
            try {
                firstColumnExpression(bad).getValue();
                fail(bad);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("'x'") || e.getMessage().contains("Divide by zero"));
            }
        }
    }

    @Test
    public void resultColumnCollector() throws Exception {
        QueryNode q = select("SELECT *, b AS bee FROM t");
        TableRef t = q.getTable();
        ResultColumnCollector rcc = new ResultColumnCollector(true);
        rcc.setFilter((table, column) -> !column.equals("pseudo"));
        Hashtable2 props = new Hashtable2("IsPseudoColumn", "true");
        rcc.collectRow(null, t, q.getColumns().get(0), column("a", false, null));
        rcc.collectRow(null, t, q.getColumns().get(0), column("hid", true, null));
        rcc.collectRow(null, t, q.getColumns().get(0), column("pseudo", false, props));
        rcc.collectRow(null, t, q.getColumns().get(1), column("b", false, null));
        rcc.collectRow(null, t, q.getColumns().get(1), null);
        TableSchema rows = rcc.getRows();
        assertEquals(3, rows.getColumnCount());
        assertEquals("a", rows.getColumnAt(0).getName());
        assertEquals("bee", rows.getColumnAt(1).getName());
        assertEquals("bee", rows.getColumnAt(2).getName());
        assertEquals(2000, rows.getColumnAt(2).getColumnSize());
        assertEquals("t", rows.getColumnAt(2).getAliasName());
    }

    private static class Hashtable2 extends java.util.Hashtable<String, String> {
        Hashtable2(String k, String v) {
            put(k, v);
        }
    }

    private static Argument column(String name, boolean hidden, java.util.Hashtable<String, String> props) {
        return new Argument(0, "c", "s", "t", null, name, name, 12, 100, 0, 0, true, false, hidden, true, false,
            false, false, null, null, props);
    }

    @Test
    public void operatorBuilderChainsTablesInJoinOrder() throws Exception {
        List<String> made = new ArrayList<String>();
        OperatorFactory factory = (node, request, table, joinType) -> {
            made.add(table.getName() + ":" + joinType);
            return new Operator();
        };
        FromListStatement q = (FromListStatement) select(
            "SELECT a FROM t JOIN u ON t.id = u.id LEFT JOIN v ON v.id = u.id LIMIT 5 OFFSET 2");
        QueryModel model = new QueryModel(q, new QuerySettings(100, 1));
        Operator root = (Operator) new OperatorBuilder(null, factory, model).buildWithObject(new QueryCall<RequestContext>(q, null), null);
        assertEquals(Arrays.asList("t:NONE", "u:INNER", "v:LEFT"), made);
        assertEquals(5, root.getLimit());
        assertEquals(2, root.getOffset());
        assertEquals(100, root.getPageSize());
        assertEquals(2, root.getNext().getNext().getDepth());
        assertNull(root.getNext().getNext().getNext());

        FromListStatement agg = (FromListStatement) select("SELECT COUNT(*) FROM t LIMIT 5");
        Operator single = (Operator) new OperatorBuilder(null, factory, new QueryModel(agg, new QuerySettings(0, 0)))
            .buildWithObject(new QueryCall<RequestContext>(agg, null), null);
        assertEquals(1, single.getLimit());
    }

    @Test
    public void rewriteQueryChecksColumnsOfDerivedTables() throws Exception {
        TableRef ok = ((FromListStatement) select("SELECT * FROM (SELECT a.x FROM t a JOIN u b ON a.x = b.y) d")).getTable();
        QueryVisitor.rewriteQuery(ok, new ExpressionList<TableRef>());
        TableRef bad = ((FromListStatement) select("SELECT * FROM (SELECT a.x FROM t a WHERE a.x = c.y) d")).getTable();
        try {
            QueryVisitor.rewriteQuery(bad, new ExpressionList<TableRef>());
            fail();
        } catch (PrefixedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'c'"));
        }
        ExpressionList<TableRef> rules = new ExpressionList<TableRef>();
        rules.add(TableRef.builder("c").build());
        QueryVisitor.rewriteQuery(bad, rules);
    }

    @Test
    public void threeValuedLogic() throws Exception {
        ExpressionNode t = () -> LogicValues.TRUE;
        ExpressionNode f = () -> LogicValues.FALSE;
        ExpressionNode u = () -> LogicValues.UNKNOWN;
        ExpressionNode none = () -> null;
        Object[][] cases = {
            { LogicalOperator.And, t, u, LogicValues.UNKNOWN }, { LogicalOperator.And, t, t, LogicValues.TRUE },
            { LogicalOperator.And, u, f, LogicValues.FALSE }, { LogicalOperator.Or, f, u, LogicValues.UNKNOWN },
            { LogicalOperator.Or, u, t, LogicValues.TRUE }, { LogicalOperator.And, f, none, LogicValues.FALSE },
            { LogicalOperator.And, none, t, null }, { LogicalOperator.Or, none, t, LogicValues.TRUE },
            { LogicalOperator.Or, f, none, null },
        };
        for (Object[] c : cases) {
            LogicalExpression e = new LogicalExpression(new OperatorToken((LogicalOperator) c[0]), (ExpressionNode) c[1], null, false);
            e.setRight((ExpressionNode) c[2]);
            e.resolve(new ResolveContext());
            assertEquals(Arrays.toString(c), c[3], e.getResultType());
        }
        TableRef sub = TableRef.builder("t").alias("x").build();
        LogicalExpression withSubquery = new LogicalExpression(new OperatorToken(LogicalOperator.Or), t,
            new JoinClause(JoinType.INNER, sub, null), true);
        assertTrue(withSubquery.hasSubquery() && withSubquery.isCorrelated());
        assertEquals("x", withSubquery.getAlias());

        FirstChildNode column = new FirstChildNode(new Clause(), new ChildExpression(LogicValues.UNKNOWN));
        column.setAlias("flag");
        column.prepare(new ResolveContext());
        assertEquals("flag", column.getInfo().getName());
        assertEquals("VARCHAR", column.getInfo().getTypeName());
        assertSame(LogicValues.UNKNOWN, column.evaluate(new EvalContext()));
    }

    @Test
    public void compoundNodeReadsTheSideItWrites() throws Exception {
        CompoundNode u = (CompoundNode) select("SELECT a FROM t JOIN x ON t.k = x.k UNION SELECT b FROM v");
        ExpressionList<SelectColumn> cols = new ExpressionList<SelectColumn>();
        cols.add(new Identifier("z"));
        u.setRecords(cols);
        assertSame(cols, u.getColumns());
        assertSame(u.getLeft().getJoins(), u.getRecords());
        assertSame(u.getLeft().getTable(), u.getSchema());
        assertEquals("SELECT z FROM t INNER JOIN x ON t.k = x.k UNION SELECT b FROM v", u.toString());
    }

    @Test
    public void linkedNodeListKeepsBothLinks() {
        LinkedNodeList list = new RootListNode();
        ListNode a = new RootListNode();
        ListNode b = new RootListNode();
        ListNode c = new RootListNode();
        list.appendTail(a);
        list.appendTail(b);
        list.insertAt(c, 1);
        assertEquals(3, list.getSize());
        assertSame(c, list.getHead());
        assertSame(b, list.getTail());
        assertSame(a, c.getNext());
        assertSame(b, a.getNext());
        assertSame(a, b.getPrevious());
        assertSame(c, a.getPrevious());
        assertNull(c.getPrevious());
    }
}

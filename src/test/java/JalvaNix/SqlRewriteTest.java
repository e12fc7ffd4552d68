package JalvaNix;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import org.junit.Test;

public class SqlRewriteTest {

    private static FromListStatement select(String sql) throws Exception {
        return (FromListStatement) SqlStatement.parse(sql).getSelectCommand();
    }

    private static Expression where(String sql) throws Exception {
        return ((BinaryComparison) select("SELECT a FROM b WHERE " + sql).getWhere()).getLeft();
    }

    @Test
    public void countOnlySelectBecomesCountSubquery() throws Exception {
        FromListStatement q = select("SELECT COUNT(*) AS n FROM b WHERE 5 < COUNT(*)");
        FromListStatement r = (FromListStatement) QueryRewriter.rewrite(q);
        TableRef source = r.getSingleTable();
        assertEquals("_cdata_normalizer_b", source.getAlias());
        FromListStatement inner = (FromListStatement) source.getSubquery();
        assertNull(inner.getWhere());
        assertEquals("b", inner.getSingleTable().getName());
        FunctionCall count = (FunctionCall) inner.getSelectList().get(0);
        assertEquals("COUNT", count.getName());
        assertEquals("inner_count", count.getAlias());
        assertTrue(count.getArguments().get(0) instanceof StarExpression);
        assertEquals("inner_count", r.getSelectList().get(0).getName());
        BinaryComparison filter = (BinaryComparison) r.getWhere();
        assertEquals("5", filter.getLeft().getValue().asString(null));
        assertEquals("<", filter.getOperatorText());
        assertEquals("inner_count", ((SelectColumn) filter.getRight()).getName());
        // the parsed query itself is left as it was
        assertEquals("b", q.getSingleTable().getName());
        assertNotNull(q.getWhere());
    }

    @Test
    public void countRewriteOnlyForUnitAggregatesOverOneTable() throws Exception {
        assertTrue(QueryRewriter.rewrite(select("SELECT SUM(1) FROM b")).getTable().isSubquery());
        for (String sql : new String[] {"SELECT COUNT(*) FROM b GROUP BY c", "SELECT COUNT(*) FROM b ORDER BY 1",
                "SELECT COUNT(*) FROM b JOIN c ON b.id = c.id", "SELECT COUNT(c) FROM b", "SELECT COUNT(NULL) FROM b",
                "SELECT SUM(2) FROM b", "SELECT COUNT(*), MAX(c) FROM b", "SELECT COUNT(*) FROM b WHERE COUNT(*) > 'x'",
                "SELECT COUNT(*) FROM b WHERE COUNT(*) > 1 AND c = 2"}) {
            FromListStatement q = select(sql);
            assertSame(sql, q, QueryRewriter.rewrite(q));
        }
    }

    @Test
    public void positiveCountFilterIsDroppedAndAliasedColumnsQualified() throws Exception {
        for (String sql : new String[] {"SELECT x.a AS aa FROM b x WHERE COUNT(*) > 0", "SELECT a AS aa FROM b WHERE 0 < COUNT(1)"}) {
            FromListStatement r = (FromListStatement) QueryRewriter.rewrite(select(sql));
            assertNull(sql, r.getWhere());
            assertTrue(sql, r.isSkipEmptyResult());
            Identifier a = (Identifier) r.getSelectList().get(0);
            assertEquals("a", a.getName());
            assertEquals("b.aa", a.getAlias());
        }
        for (String sql : new String[] {"SELECT a FROM b WHERE COUNT(*) > 1", "SELECT a FROM b WHERE COUNT(*) < 0",
                "SELECT MAX(a) FROM b WHERE COUNT(*) > 0", "SELECT a FROM b WHERE COUNT(*) > 0 GROUP BY a"}) {
            FromListStatement r = (FromListStatement) QueryRewriter.rewrite(select(sql));
            assertNotNull(sql, r.getWhere());
            assertFalse(sql, r.isSkipEmptyResult());
        }
    }

    @Test
    public void containsAggregateLooksIntoArgumentsOnlyWhenDeep() throws Exception {
        ExpressionList<SelectColumn> cols = select("SELECT UPPER(MAX(a)), LOWER(a), array_agg(a), a FROM b").getSelectList();
        assertTrue(QueryRewriter.containsAggregate(cols.get(0), true));
        assertFalse(QueryRewriter.containsAggregate(cols.get(0), false));
        assertFalse(QueryRewriter.containsAggregate(cols.get(1), true));
        assertTrue(QueryRewriter.containsAggregate(cols.get(2), false));
        assertFalse(QueryRewriter.containsAggregate(cols.get(3), true));
    }

    @Test
    public void tvfRewriterRebuildsTableAndKeepsOptionsOnlyForTvfs() throws Exception {
        TableRef parsed = select("SELECT * FROM c.s.t AS x").getSingleTable();
        TableRef t = TableRef.builder(parsed).option(new TableOption()).build();
        TvfAwareRewriter rule = new TvfAwareRewriter();
        TableRef plain = rule.rewrite(t, SourceKind.SimpleTable);
        assertEquals("c.s.t|x", plain.qualifiedName() + "|" + plain.getAlias());
        assertNull(plain.getOption());
        assertSame(t.getOption(), rule.rewrite(t, SourceKind.TVF).getOption());
    }

    @Test
    public void resultInfoRewriterResolvesTempNamesAndCreatesLastResultInfo() throws Exception {
        ResultInfoCache cache = new ResultInfoCache();
        ConnectionInfo info = (ConnectionInfo) Proxy.newProxyInstance(ConnectionInfo.class.getClassLoader(),
                new Class<?>[] {ConnectionInfo.class}, (p, m, a) -> m.getName().equals("getResultInfoCache") ? cache : null);
        ResultInfoRewriter rw = new ResultInfoRewriter(info);
        TableRef aliased = select("SELECT r.Id FROM LastResultInfo#TEMP r").getSingleTable();
        TableRef resolved = rw.rewriteTable(aliased);
        assertEquals("LastResultInfo|r", resolved.getName() + "|" + resolved.getAlias());
        assertTrue(cache.contains("LastResultInfo"));
        assertEquals("LastResultInfo|LastResultInfo", rw.rewriteTable(TableRef.builder("LastResultInfo#TEMP").build()).getName()
                + "|" + rw.rewriteTable(TableRef.builder("LastResultInfo#TEMP").build()).getAlias());
        TableRef other = TableRef.builder("b").build();
        assertSame(other, rw.rewriteTable(other));
        SelectColumn star = rw.rewriteColumn(new StarExpression(aliased));
        assertTrue(star instanceof StarExpression);
        assertEquals("LastResultInfo", star.getTable().getName());
        SelectColumn id = rw.rewriteColumn(new Identifier(aliased, "Id", "RowId"));
        assertEquals("Id|RowId|LastResultInfo", id.getName() + "|" + id.getAlias() + "|" + id.getTable().getName());
    }

    @Test
    public void rewritingFilterMapsIndexofTablesAndColumnDefinitions() throws Exception {
        FromListStatement q = select("SELECT INDEXOF(a, 'x') AS i, s.t.c FROM s.t");
        SqlRewritingFilter f = new SqlRewritingFilter(null, 0, false, false);
        ExpressionColumn col = (ExpressionColumn) f.rewriteSelectColumn(q.getSelectList().get(0));
        BinaryExpression minus = (BinaryExpression) col.getExpression();
        assertEquals(BinaryOperator.MINUS, minus.getOperator());
        assertEquals("INSTR", ((FunctionCall) minus.getLeft()).getName());
        assertEquals(2, ((FunctionCall) minus.getLeft()).getArguments().size());
        assertEquals("1", minus.getRight().getValue().asString(null));
        assertEquals("INSTR", ((FunctionCall) ((BinaryExpression) f.rewriteFunction(q.getSelectList().get(0))).getLeft()).getName());
        SelectColumn c = f.rewriteSelectColumn(q.getSelectList().get(1));
        assertEquals("c|t", c.getName() + "|" + c.getTable().qualifiedName());
        assertEquals("t", f.rewriteTableRef(q.getSingleTable()).qualifiedName());
        TableRef schemaLevel = new SqlRewritingFilter(null, 1, false, false).rewriteTableRef(q.getSingleTable());
        assertSame(q.getSingleTable(), schemaLevel);

        ColumnDefinition bit = new ColumnDefinition();
        bit.typeName = "BIT";
        bit.value = "true";
        f.rewriteColumn(bit);
        assertEquals("1", bit.value);
        assertEquals("", bit.defaultValue);
        ColumnDefinition text = new ColumnDefinition();
        text.typeName = "varchar";
        text.value = "false";
        text.defaultValue = "d";
        f.rewriteColumn(text);
        assertEquals("false|d", text.value + "|" + text.defaultValue);
    }

    @Test
    public void inPredicateRewriterTurnsEqualityIntoIn() throws Exception {
        Expression a = where("a = 1");
        Expression b = where("b = 2");
        InPredicateRewriter rw = new InPredicateRewriter();
        ComparisonPredicate in = (ComparisonPredicate) rw.rewritePredicate(new ComparisonPredicate(a, b, false, ComparisonOperator.EQUAL));
        assertEquals(ComparisonOperator.IN, in.getComparison());
        assertSame(b, in.getRight());
        NotPredicate not = (NotPredicate) rw.rewritePredicate(new ComparisonPredicate(a, b, false, ComparisonOperator.NOT_EQUAL));
        assertEquals(ComparisonOperator.IN, ((ComparisonPredicate) not.getOperand()).getComparison());
        assertFalse(((ComparisonPredicate) not.getOperand()).isNegated());
        for (ComparisonOperator op : new ComparisonOperator[] {ComparisonOperator.EQUAL, ComparisonOperator.NOT_EQUAL}) {
            Predicate negated = new ComparisonPredicate(a, b, true, op);
            assertSame(negated, rw.rewritePredicate(negated));
        }
    }

    @Test
    public void curdateAndNextQuarterMacros() throws Exception {
        ExpressionList<SelectColumn> cols = select("SELECT CURDATE() AS d, CURDATE(), CURDATE(1), NOW() FROM b").getSelectList();
        CurrentDateFunction curdate = new CurrentDateFunction();
        FunctionCall aliased = (FunctionCall) curdate.rewrite(cols.get(0));
        assertEquals("CURRENT_DATE|d", aliased.getName() + "|" + aliased.getAlias());
        assertEquals("CURRENT_DATE", ((FunctionCall) curdate.rewrite(cols.get(1))).getName());
        assertFalse(((FunctionCall) curdate.rewrite(cols.get(1))).isAliased());
        assertTrue(curdate.matches(cols.get(1)));
        assertFalse(curdate.matches(cols.get(2)));
        assertFalse(curdate.matches(cols.get(3)));

        ParseContext context = new ParseContext() {
            public ConnectionInfo getConnection() { return null; }
            public DateFormatter getDateFormatter() { return d -> d.getYear() + "-" + d.getMonth(); }
        };
        NextQuarterFunction nq = new NextQuarterFunction(context);
        LocalDate next = LocalDate.now().withDayOfMonth(1).plusMonths(3 - (LocalDate.now().getMonthValue() - 1) % 3);
        assertEquals(ValueType.DATETIME, nq.getLowerBound().getValue().getType());
        assertEquals(next.getYear() + "-" + next.getMonthValue(), nq.getLowerBound().getStringValue());
        next = next.plusMonths(3);
        assertEquals(next.getYear() + "-" + next.getMonthValue(), nq.getUpperBound().getStringValue());
    }
}

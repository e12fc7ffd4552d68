package JalvaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SqlParserTest {

    private static ParsedStatement parse(String sql, StatementKind kind) throws PrefixedException {
        SqlStatement st = SqlStatement.parse(sql);
        assertEquals(kind, st.getKind());
        return st.getStatement();
    }

    @Test
    public void selectParsesIntoTree() throws Exception {
        String sql = "SELECT DISTINCT a, t.b AS bee, COUNT(*), SUM(DISTINCT x) s, 1 + 2 three, (SELECT 1) sub, t.* "
            + "FROM db.sc.tab t INNER JOIN o ON t.id = o.tid LEFT OUTER JOIN p ON p.x = t.x, other "
            + "WHERE a = 1 AND NOT (b IN (1, 2) OR c LIKE 'x%' ESCAPE '!') AND d BETWEEN 1 AND 5 AND e IS NOT NULL "
            + "GROUP BY a HAVING COUNT(*) > 1 ORDER BY a DESC, b LIMIT 10 OFFSET 5";
        FromListStatement q = (FromListStatement) parse(sql, StatementKind.SELECT);

        ExpressionList<SelectColumn> cols = q.getColumns();
        assertEquals(7, cols.size());
        assertTrue(cols.get(0) instanceof Identifier && !cols.get(0).isAliased());
        assertEquals("bee", cols.get(1).getAlias());
        assertEquals("t", cols.get(1).getTable().getName());
        FunctionCall count = (FunctionCall) cols.get(2);
        assertTrue(count.getArguments().get(0) instanceof StarExpression);
        FunctionCall sum = (FunctionCall) cols.get(3);
        assertEquals("s", sum.getAlias());
        assertEquals("DISTINCT", ((FunctionCall) sum.getArguments().get(0)).getName());
        assertTrue(cols.get(4) instanceof AliasedBinaryExpression);
        assertTrue(cols.get(5) instanceof SourceNode);
        assertEquals("t", cols.get(6).getTable().getName());
        assertTrue(q.isDistinct());

        // FROM: two items; the first carries its joins as a chain, also listed in getJoins()
        TableRef tab = q.getTable();
        assertEquals("db", tab.getCatalog());
        assertEquals("sc", tab.getSchema());
        assertEquals("t", tab.getAlias());
        assertEquals(2, q.getTables().size());
        assertEquals(2, q.getJoins().size());
        assertSame(tab.getJoin(), q.getJoins().get(0));
        assertEquals(JoinType.INNER, tab.getJoin().getJoinType());
        assertSame(q.getJoins().get(1), tab.getJoin().getTable().getJoin());
        assertEquals(JoinType.LEFT, q.getJoins().get(1).getJoinType());
        assertSame(tab, q.findTable("t"));
        assertEquals("o", q.findTable("o").getName());

        CompoundCondition where = (CompoundCondition) q.getWhere();
        assertEquals(LogicalOperator.And, where.getOperator());
        BinaryComparison notNull = (BinaryComparison) where.getRight();
        assertEquals(ComparisonOperator.IS_NOT, notNull.getOperator());
        assertEquals(ValueType.NULL, notNull.getRight().getValue().getType());
        BinaryComparison between = (BinaryComparison) ((CompoundCondition) where.getLeft()).getRight();
        assertEquals(ComparisonOperator.BETWEEN, between.getOperator());
        assertTrue(between.getRight() instanceof RangeExpression);
        NotCondition not = (NotCondition) ((CompoundCondition) ((CompoundCondition) where.getLeft()).getLeft()).getRight();
        CompoundCondition or = (CompoundCondition) not.getOperand();
        assertEquals(LogicalOperator.Or, or.getOperator());
        BinaryComparison in = (BinaryComparison) or.getLeft();
        assertEquals(ComparisonOperator.IN, in.getOperator());
        assertEquals(2, ((ExpressionArray) in.getRight()).getItems().length);
        BinaryComparison like = (BinaryComparison) or.getRight();
        assertEquals("LIKE", like.getOperatorText());
        assertEquals("!", like.getEscape().getValue().asString(null));

        assertEquals(1, q.getGroupBy().size());
        assertEquals(ComparisonOperator.BIGGER, ((BinaryComparison) q.getHaving()).getOperator());
        assertTrue(((SortItem) q.getOrderBy().get(0)).isDescending());
        assertFalse(((SortItem) q.getOrderBy().get(1)).isDescending());
        assertEquals(10, q.getLimit());
        assertEquals(5, q.getOffset());

        // written back as SQL, the tree parses to the same text
        String text = q.toString();
        assertEquals(text, SqlStatement.parse(text).getStatement().toString());

        // a parameter count stays in the limit clause
        FromListStatement paged = (FromListStatement) parse("SELECT a FROM t LIMIT ? OFFSET @o", StatementKind.SELECT);
        assertEquals(-1, paged.getLimit());
        assertTrue(paged.getLimitClause().getOptions().isParameter());
        assertEquals("SELECT a FROM t LIMIT ? OFFSET @o", paged.toString());
    }

    @Test
    public void unionAndSubqueries() throws Exception {
        CompoundNode u = (CompoundNode) parse(
            "SELECT a FROM (SELECT a FROM t) AS d UNION ALL SELECT a FROM u WHERE a IN (SELECT b FROM v) "
                + "AND c >= (SELECT MAX(c) FROM v) UNION SELECT a FROM w ORDER BY a LIMIT 3", StatementKind.SELECT);
        assertEquals(SetOperator.UNION, u.getSetOperator());
        assertEquals(3, u.getLimit());
        assertEquals(1, u.getOrderBy().size());
        CompoundNode inner = (CompoundNode) u.getLeft();
        assertEquals(SetOperator.UNION_ALL, inner.getSetOperator());
        TableRef derived = inner.getLeft().getTable();
        assertTrue(derived.isSubquery());
        assertEquals("d", derived.getAlias());
        FromListStatement right = (FromListStatement) inner.getRight();
        SubselectComparison max = (SubselectComparison) ((CompoundCondition) right.getWhere()).getRight();
        assertEquals(ComparisonOperator.BIGGER_EQUAL, max.getOperator());
        assertEquals("MAX_c", max.getQuery().getColumns().get(0).getAlias());
        assertEquals("SELECT a FROM (SELECT a FROM t) AS d UNION ALL SELECT a FROM u WHERE a IN (SELECT b FROM v) "
            + "AND c >= (SELECT MAX(c) FROM v) UNION SELECT a FROM w ORDER BY a LIMIT 3", u.toString());
    }

    @Test
    public void remainingTextKeepsTheRest() throws Exception {
        TokenStream ts = new TokenStream("OPTION  keep this; as is ");
        ts.advance();
        RemainingText rest = new RemainingText(ts, null);
        assertEquals("keep this; as is", rest.getText());
        assertTrue(ts.isAtEnd());
        assertEquals("keep this; as is", ((RemainingText) rest.clone()).getText());
    }

    @Test
    public void insertUpsertUpdateDelete() throws Exception {
        InsertStatement ins = (InsertStatement) parse("INSERT INTO t (a, b) VALUES (1, 'x'), (?, @p)", StatementKind.INSERT);
        assertEquals("INSERT", ins.getVerb());
        assertEquals("t", ins.getDisplayName());
        assertEquals(2, ins.getColumns().size());
        assertEquals(2, ins.getRows().size());
        Expression p = ins.getRows().get(1)[1];
        assertTrue(p.isParameter());
        assertEquals("@p", ((ColumnExpression) p).getName());
        assertEquals("?", ((ColumnExpression) ins.getRows().get(1)[0]).getName());

        SqlStatement up = SqlStatement.parse("UPSERT INTO t (a) SELECT a FROM u");
        assertNull(up.getInsert());
        assertEquals("u", up.getUpsert().getSelect().getTable().getName());

        UpdateStatement upd = (UpdateStatement) parse("UPDATE s.t SET a = 1, b = 'x' WHERE c = 2", StatementKind.UPDATE);
        assertEquals("s", upd.getTable().getSchema());
        assertEquals(2, upd.getFields().size());
        assertEquals("1", upd.getFields().get(1 - 1).getBindValue().getValue().asString(null));
        assertEquals(ComparisonOperator.EQUAL, ((BinaryComparison) upd.getWhere()).getOperator());

        DeleteStatement del = (DeleteStatement) parse("DELETE FROM t WHERE id = 'k';", StatementKind.DELETE);
        assertEquals("t", del.getTable().getName());
        assertEquals("k", ((BinaryComparison) del.getWhere()).getRight().getValue().asString(null));
        DeleteStatement bulk = (DeleteStatement) parse("DELETE FROM t WHERE EXISTS SELECT id FROM t#TEMP", StatementKind.DELETE);
        assertEquals("t#TEMP", bulk.getSelectSource().getTable().getName());
    }

    @Test
    public void mergeExecCallCreate() throws Exception {
        MergeStatement m = (MergeStatement) parse("MERGE INTO t USING s ON t.id = s.id WHEN MATCHED THEN UPDATE SET a = s.a "
            + "WHEN NOT MATCHED THEN INSERT (id, a) VALUES (s.id, 5)", StatementKind.MERGE);
        assertEquals("s", m.getUsingTable().getName());
        assertEquals(MergeAction.MERGE_UPDATE, m.getMergeActions().get(0).getType());
        MergeInsertAction insert = (MergeInsertAction) m.getMergeActions().get(1);
        assertEquals("5", insert.getValues().get(1).getBindValue().getValue().asString(null));
        // ON TRUE / ON FALSE become the constant conditions
        assertSame(BinaryComparison.TRUE, ((MergeStatement) parse("MERGE INTO t USING s ON TRUE WHEN MATCHED THEN DELETE",
            StatementKind.MERGE)).getOnCondition());
        assertSame(BinaryComparison.FALSE, ((MergeStatement) parse("MERGE INTO t USING s ON FALSE WHEN MATCHED THEN DELETE",
            StatementKind.MERGE)).getOnCondition());

        SqlStatement exec = SqlStatement.parse("EXECUTE cat.sch.proc @a = 1, @b = 'x'");
        StoredProcedureCall call = exec.getExecCall();
        assertEquals("cat", call.getTable().getCatalog());
        assertEquals("sch", call.getTable().getSchema());
        ExecArgument b = (ExecArgument) call.getFields().get(1);
        assertEquals("@b", b.getName());
        assertEquals("x", b.getBindValue().getValue().asString(null));
        StoredProcedureCall positional = (StoredProcedureCall) parse("EXEC proc 1, ?", StatementKind.EXEC);
        assertNull(positional.getFields().get(0).getName());
        assertTrue(positional.getFields().get(1).getBindValue().isParameter());

        CallStatement c = (CallStatement) parse("{CALL proc(1, ?)}", StatementKind.CALL);
        assertEquals("proc", c.getProcedureName());
        assertEquals(2, c.getExpressions().size());

        CreateTarget ct = SqlStatement.parse("CREATE TABLE IF NOT EXISTS t (id VARCHAR(10), amount DECIMAL(10,2) NOT NULL, "
            + "PRIMARY KEY (id))").getCreateTable();
        assertEquals("t", ct.getTableName());
        assertTrue(ct.isIfNotExists());
        ColumnDefinition id = ct.getColumns().get(0);
        ColumnDefinition amount = ct.getColumns().get(1);
        assertTrue(id.primaryKey);
        assertEquals("VARCHAR", id.typeCode);
        assertEquals("10", id.typeName);
        assertEquals("DECIMAL", amount.typeCode);
        assertEquals("2", amount.typeArg);
        assertFalse(amount.nullable);
    }

    @Test
    public void quotedNamesLiteralsAndComments() throws Exception {
        FromListStatement q = (FromListStatement) parse("SELECT [from], \"a b\", `c``d` -- x, y\n FROM [my table] /* t */ "
            + "WHERE x = N'it''s' AND y = -2.5e1 AND z = TRUE", StatementKind.SELECT);
        assertEquals("from", q.getColumns().get(0).getName());
        assertEquals("a b", q.getColumns().get(1).getName());
        assertEquals("c`d", q.getColumns().get(2).getName());
        assertEquals(3, q.getColumns().size());
        assertEquals("my table", q.getTable().getName());
        CompoundCondition w = (CompoundCondition) q.getWhere();
        CompoundCondition left = (CompoundCondition) w.getLeft();
        assertEquals("it's", ((BinaryComparison) left.getLeft()).getRight().getValue().asString(null));
        Value number = ((BinaryComparison) left.getRight()).getRight().getValue();
        assertEquals("-2.5e1", number.asString(null));
        assertEquals(java.sql.Types.DOUBLE, number.getSqlType());
        assertEquals(ValueType.BOOLEAN, ((BinaryComparison) w.getRight()).getRight().getValue().getType());
        assertEquals("SELECT [from], [a b], [c`d] FROM [my table] WHERE x = 'it''s' AND y = -2.5e1 AND z = true",
            q.toString());
    }

    @Test
    public void syntaxErrorsNamePosition() throws Exception {
        String[][] cases = {
            { "SELECT a FROM t WHERE", "Statement ended prematurely. (position 21)" },
            { "SELECT a FROM t GARBAGE x", "Incorrect syntax near 'x'. (position 24)" },
            { "SELECT a, FROM t", "Incorrect syntax near 'FROM'. (position 10)" },
            { "SELECT 'abc FROM t", "Unterminated string literal. (position 7)" },
            { "INSERT INTO t (a, b) VALUES (1)", "VALUES clause does not match with columns list." },
            { "UPDATE t SET a > 1", "Expected '=' but found '>'." },
            { "MERGE INTO t USING s ON a = b WHEN x", "Syntax error near [29]" },
            { "MERGE INTO t USING s ON a = b WHEN NOT MATCHED THEN INSERT (a, b) VALUES (1)",
                "VALUES clause does not match with columns list." },
            { "TRUNCATE TABLE t", "Incorrect syntax near 'TRUNCATE'. (position 0)" },
        };
        for (String[] c : cases) {
            try {
                SqlStatement.parse(c[0]);
                fail(c[0]);
            } catch (PrefixedException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    @Test
    public void unknownParameterMarkersAreErrors() throws Exception {
        for (String sql : new String[] { "SELECT a FROM t WHERE b = @", "SELECT a FROM t WHERE b = :name",
                "EXEC proc @ = 1" }) {
            try {
                SqlStatement.parse(sql);
                fail(sql);
            } catch (PrefixedException e) {
                assertTrue(sql + ": " + e.getMessage(), e.getMessage().contains("position"));
            }
        }
    }
}

package JalvaNix;

import java.util.Arrays;
import java.util.HashSet;

public class SqlParserUtil {
    // Reserved words: never taken as a name or an alias unless quoted
    private static final HashSet<String> KEYWORDS = new HashSet<String>(Arrays.asList(
        "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "LIKE", "BETWEEN", "IS", "GROUP", "BY", "HAVING",
        "ORDER", "LIMIT", "OFFSET", "UNION", "ALL", "JOIN", "ON", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS",
        "AS", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "MERGE", "USING", "WHEN", "THEN", "ELSE", "END",
        "CASE", "EXEC", "EXECUTE", "CALL", "CREATE", "TABLE", "DISTINCT", "ASC", "DESC", "EXISTS", "UPSERT",
        "EXCEPT", "INTERSECT", "ESCAPE"));

    private SqlParserUtil() {
    }

    static boolean isKeyword(String upperText) {
        return KEYWORDS.contains(upperText);
    }

    static boolean isReserved(String text) {
        return text != null && KEYWORDS.contains(text.toUpperCase());
    }

    // Parses one statement (and an optional ';') up to the end of the text
    public static SqlStatement parseStatement(String sql, ParseContext context) throws PrefixedException {
        TokenStream ts = new TokenStream(sql);
        try {
            Token first = ts.peek();
            ParsedStatement node = null;
            CreateTarget create = null;
            StatementKind kind;
            if (first.matches("SELECT") || first.matches("(")) {
                node = parseSelect(ts, context);
                kind = StatementKind.SELECT;
            } else if (first.matches("INSERT") || first.matches("UPSERT")) {
                node = parseInsert(ts, context);
                kind = first.matches("INSERT") ? StatementKind.INSERT : StatementKind.UPSERT;
            } else if (first.matches("UPDATE")) {
                node = new UpdateStatement(ts, context);
                kind = StatementKind.UPDATE;
            } else if (first.matches("DELETE")) {
                node = parseDelete(ts, context);
                kind = StatementKind.DELETE;
            } else if (first.matches("MERGE")) {
                node = new MergeStatement(ts, context);
                kind = StatementKind.MERGE;
            } else if (first.matches("EXEC") || first.matches("EXECUTE")) {
                node = new StoredProcedureCall(ts, context);
                kind = StatementKind.EXEC;
            } else if (first.matches("CALL") || first.matches("{")) {
                node = parseCall(ts, context);
                kind = StatementKind.CALL;
            } else if (first.matches("CREATE")) {
                create = parseCreateTable(ts);
                kind = StatementKind.CREATE;
            } else if (first.matches("DROP")) {
                create = parseDropTable(ts);
                kind = StatementKind.DROP;
            } else {
                throw syntaxError(ts);
            }
            while (ts.peek().matches(";")) {
                ts.advance();
            }
            if (!ts.isAtEnd()) {
                throw syntaxError(ts);
            }
            return new SqlStatement(sql, node, kind, create);
        } catch (PrefixedException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorWrapper.wrap(e, ErrorCategory.SQL);
        }
    }

    private static PrefixedException syntaxError(TokenStream ts) throws PrefixedException {
        Token token = ts.peek();
        if (token.isEnd() && token.text.isEmpty()) {
            return ts.error(Messages.localize("Statement ended prematurely."));
        }
        return ts.error(Messages.format("Incorrect syntax near '{0}'.", token.text));
    }

    // A (possibly qualified) name: [[catalog.]schema.]name
    public static TableRef parseTableRef(TokenStream ts, ParseContext context) throws PrefixedException {
        ExpressionList<String> parts = parseDottedName(ts);
        int n = parts.size();
        return TableRef.builder(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1))
            .build();
    }

    private static ExpressionList<String> parseDottedName(TokenStream ts) throws PrefixedException {
        ExpressionList<String> parts = new ExpressionList<String>();
        while (true) {
            Token token = ts.peek();
            if (token.type != TokenType.Identifier) {
                throw ts.error(Messages.format("Expected a name but found '{0}'.", token.text));
            }
            parts.add(ts.advance().text);
            if (!ts.peek().matches(".")) {
                return parts;
            }
            ts.advance();
        }
    }

    public static Expression parseExpression(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        Expression left = parseAnd(ts, parent);
        while (ts.peek().matches("OR")) {
            ts.advance();
            left = new CompoundCondition(toCondition(left), LogicalOperator.Or, toCondition(parseAnd(ts, parent)));
        }
        return left;
    }

    private static Expression parseAnd(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        Expression left = parseNot(ts, parent);
        while (ts.peek().matches("AND")) {
            ts.advance();
            left = new CompoundCondition(toCondition(left), LogicalOperator.And, toCondition(parseNot(ts, parent)));
        }
        return left;
    }

    private static Expression parseNot(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        if (ts.peek().matches("NOT")) {
            ts.advance();
            return new NotCondition(toCondition(parseNot(ts, parent)));
        }
        return parsePredicate(ts, parent);
    }

    // A comparison, [NOT] IN, [NOT] LIKE, [NOT] BETWEEN or IS [NOT] on an operand
    private static Expression parsePredicate(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        Expression left = parseAdditive(ts, parent);
        Token token = ts.peek();
        if (token.type == TokenType.Symbol) {
            ComparisonOperator op = comparisonOf(token.text);
            if (op == null) {
                return left;
            }
            ts.advance();
            if (ts.peek().matches("(") && isSubquery(ts)) {
                return new SubselectComparison(left, op, token.text, parseSubquery(ts, parent));
            }
            return new BinaryComparison(left, op, token.text, parseAdditive(ts, parent));
        }
        boolean not = false;
        int start = ts.position();
        if (token.matches("NOT")) {
            ts.advance();
            not = true;
            token = ts.peek();
        }
        if (token.matches("IN")) {
            ts.advance();
            ComparisonOperator op = not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN;
            if (isSubquery(ts)) {
                return new SubselectComparison(left, op, not ? "NOT IN" : "IN", parseSubquery(ts, parent));
            }
            ts.expect("(");
            ExpressionList<Expression> items = parseExpressions(ts, parent);
            ts.expect(")");
            return new BinaryComparison(left, op, not ? "NOT IN" : "IN", new ExpressionArray(items.toArray(new Expression[0])));
        } else if (token.matches("LIKE")) {
            ts.advance();
            Expression pattern = parseAdditive(ts, parent);
            Expression escape = null;
            if (ts.peek().matches("ESCAPE")) {
                ts.advance();
                escape = parseAdditive(ts, parent);
            }
            return new BinaryComparison(left, not ? ComparisonOperator.NOT_LIKE : ComparisonOperator.LIKE,
                not ? "NOT LIKE" : "LIKE", pattern, escape);
        } else if (token.matches("BETWEEN")) {
            ts.advance();
            Expression lower = parseAdditive(ts, parent);
            ts.expect("AND");
            Expression upper = parseAdditive(ts, parent);
            return new BinaryComparison(left, not ? ComparisonOperator.NOT_BETWEEN : ComparisonOperator.BETWEEN,
                not ? "NOT BETWEEN" : "BETWEEN", new RangeExpression(lower, upper));
        } else if (!not && token.matches("IS")) {
            ts.advance();
            boolean isNot = ts.peek().matches("NOT");
            if (isNot) {
                ts.advance();
            }
            return new BinaryComparison(left, isNot ? ComparisonOperator.IS_NOT : ComparisonOperator.IS,
                isNot ? "IS NOT" : "IS", parsePrimary(ts, parent));
        }
        ts.reset(start);
        return left;
    }

    private static ComparisonOperator comparisonOf(String op) {
        switch (op) {
            case "=": return ComparisonOperator.EQUAL;
            case "<>":
            case "!=": return ComparisonOperator.NOT_EQUAL;
            case "<": return ComparisonOperator.SMALLER;
            case ">": return ComparisonOperator.BIGGER;
            case "<=": return ComparisonOperator.SMALLER_EQUAL;
            case ">=": return ComparisonOperator.BIGGER_EQUAL;
            default: return null;
        }
    }

    private static Expression parseAdditive(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        Expression left = parseMultiplicative(ts, parent);
        while (true) {
            BinaryOperator op = binaryOf(ts.peek(), "+", BinaryOperator.PLUS, "-", BinaryOperator.MINUS,
                "||", BinaryOperator.CONCAT, "&", BinaryOperator.BitwiseAND);
            if (op == null) {
                return left;
            }
            ts.advance();
            left = new BinaryExpression(op, left, parseMultiplicative(ts, parent));
        }
    }

    private static Expression parseMultiplicative(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        Expression left = parseUnary(ts, parent);
        while (true) {
            BinaryOperator op = binaryOf(ts.peek(), "*", BinaryOperator.MULTIPLY, "/", BinaryOperator.DIVIDE,
                "%", BinaryOperator.MODULUS);
            if (op == null) {
                return left;
            }
            ts.advance();
            left = new BinaryExpression(op, left, parseUnary(ts, parent));
        }
    }

    private static BinaryOperator binaryOf(Token token, Object... pairs) {
        if (token.type != TokenType.Symbol) {
            return null;
        }
        for (int i = 0; i < pairs.length; i += 2) {
            if (token.text.equals(pairs[i])) {
                return (BinaryOperator) pairs[i + 1];
            }
        }
        return null;
    }

    private static Expression parseUnary(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        Token token = ts.peek();
        if (token.matches("-") || token.matches("+")) {
            ts.advance();
            if (ts.peek().type == TokenType.Number) {
                String number = ts.advance().text;
                return new ColumnExpression(ValueType.NUMBER, token.matches("-") ? "-" + number : number);
            }
            Expression operand = parseUnary(ts, parent);
            return token.matches("+") ? operand
                : new BinaryExpression(BinaryOperator.MINUS, new ColumnExpression(ValueType.NUMBER, "0"), operand);
        }
        return parsePrimary(ts, parent);
    }

    private static Expression parsePrimary(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        Token token = ts.peek();
        switch (token.type) {
            case Number:
                ts.advance();
                return new ColumnExpression(ValueType.NUMBER, token.text);
            case Literal:
                ts.advance();
                return new ColumnExpression(ValueType.STRING, token.text);
            case Bool:
                ts.advance();
                return new ColumnExpression(ValueType.BOOLEAN, token.text.toLowerCase());
            case Null:
                ts.advance();
                return new ColumnExpression(Value.nullValue());
            case Parameter:
                ts.advance();
                return new ColumnExpression(token.text);
            default:
                break;
        }
        if (token.matches("(")) {
            if (isSubquery(ts)) {
                return new ExpressionGroup(parseSubquery(ts, parent));
            }
            ts.advance();
            Expression inner = parseExpression(ts, parent);
            ts.expect(")");
            return inner instanceof SqlCondition ? inner : new ParenthesizedExpression(inner);
        } else if (token.matches("*")) {
            ts.advance();
            return new StarExpression();
        } else if (token.matches("CASE")) {
            return parseCase(ts, parent);
        } else if (token.matches("EXISTS")) {
            ts.advance();
            return new Subselect(parseSubquery(ts, parent));
        } else if (token.matches("CAST") && token.type == TokenType.Identifier) {
            int start = ts.position();
            ts.advance();
            if (ts.peek().matches("(")) {
                ts.advance();
                ExpressionList<Expression> args = new ExpressionList<Expression>();
                args.add(parseExpression(ts, parent));
                ts.expect("AS");
                StringBuilder type = new StringBuilder(ts.advance().text);
                if (ts.peek().matches("(")) {
                    while (!ts.peek().matches(")") && !ts.isAtEnd()) {
                        type.append(ts.advance().text);
                    }
                    type.append(ts.expect(")").text);
                }
                ts.expect(")");
                args.add(new ColumnExpression(ValueType.STRING, type.toString()));
                return new FunctionCall("CAST", args);
            }
            ts.reset(start);
        }
        if (token.type != TokenType.Identifier && !(token.type == TokenType.Keyword && nextIs(ts, "("))) {
            throw syntaxError(ts);
        }
        // name, qualified name, function call or table.*
        ExpressionList<String> parts = new ExpressionList<String>();
        parts.add(ts.advance().text);
        while (ts.peek().matches(".")) {
            ts.advance();
            if (ts.peek().matches("*")) {
                ts.advance();
                return new StarExpression(tableOf(parts, parts.size()));
            }
            Token part = ts.advance();
            if (part.type != TokenType.Identifier && part.type != TokenType.Keyword) {
                throw ts.error(Messages.format("Expected a name but found '{0}'.", part.text));
            }
            parts.add(part.text);
        }
        if (ts.peek().matches("(")) {
            return parseFunction(ts, parent, StringUtil.join(".", parts));
        }
        String name = parts.get(parts.size() - 1);
        return parts.size() == 1 ? new Identifier(name) : new Identifier(tableOf(parts, parts.size() - 1), name);
    }

    private static boolean nextIs(TokenStream ts, String text) throws PrefixedException {
        int start = ts.position();
        ts.advance();
        boolean result = ts.peek().matches(text);
        ts.reset(start);
        return result;
    }

    // The table named by the first count parts of a column reference
    private static TableRef tableOf(ExpressionList<String> parts, int count) {
        return TableRef.builder(count > 2 ? parts.get(count - 3) : null, count > 1 ? parts.get(count - 2) : null,
            parts.get(count - 1)).build();
    }

    private static FunctionCall parseFunction(TokenStream ts, ParsedStatement parent, String name) throws PrefixedException {
        ts.expect("(");
        ExpressionList<Expression> args = new ExpressionList<Expression>();
        if (!ts.peek().matches(")")) {
            boolean distinct = ts.peek().matches("DISTINCT");
            if (distinct) {
                ts.advance();
            }
            args = parseExpressions(ts, parent);
            if (distinct) {
                // DISTINCT is passed as a function around the first argument
                ExpressionList<Expression> inner = new ExpressionList<Expression>();
                inner.add(args.get(0));
                args.set(0, new FunctionCall("DISTINCT", inner));
            }
        }
        ts.expect(")");
        return new FunctionCall(name, args);
    }

    // CASE [operand] WHEN w THEN t ... [ELSE e] END as a CASE function: operand (null when absent), pairs, else
    private static FunctionCall parseCase(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        ts.expect("CASE");
        ExpressionList<Expression> args = new ExpressionList<Expression>();
        args.add(ts.peek().matches("WHEN") ? null : parseExpression(ts, parent));
        do {
            ts.expect("WHEN");
            args.add(parseExpression(ts, parent));
            ts.expect("THEN");
            args.add(parseExpression(ts, parent));
        } while (ts.peek().matches("WHEN"));
        if (ts.peek().matches("ELSE")) {
            ts.advance();
            args.add(parseExpression(ts, parent));
        }
        ts.expect("END");
        return new FunctionCall("CASE", args);
    }

    private static ExpressionList<Expression> parseExpressions(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        ExpressionList<Expression> list = new ExpressionList<Expression>();
        list.add(parseExpression(ts, parent));
        while (ts.peek().matches(",")) {
            ts.advance();
            list.add(parseExpression(ts, parent));
        }
        return list;
    }

    // Any expression used where a condition is required
    static SqlCondition toCondition(Expression e) {
        if (e instanceof SqlCondition) {
            return (SqlCondition) e;
        }
        if (e instanceof ColumnExpression && e.getValue() != null && e.getValue().getType() == ValueType.BOOLEAN) {
            return e.getValue().matchesBoolean(true) ? BinaryComparison.TRUE : BinaryComparison.FALSE;
        }
        return new BinaryComparison(e, ComparisonOperator.EQUAL, "=", new ColumnExpression(Value.ofTrue()));
    }

    private static boolean isSubquery(TokenStream ts) throws PrefixedException {
        if (!ts.peek().matches("(")) {
            return false;
        }
        int start = ts.position();
        ts.advance();
        boolean result = isSelectStart(ts);
        ts.reset(start);
        return result;
    }

    private static QueryNode parseSubquery(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        ts.expect("(");
        QueryNode query = parseSelect(ts, parent == null ? null : parent.getOwner());
        ts.expect(")");
        return query;
    }

    // Comma-separated select items, each with an optional [AS] alias
    public static ExpressionList<SelectColumn> parseColumnList(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        ExpressionList<SelectColumn> columns = new ExpressionList<SelectColumn>();
        while (true) {
            Expression e = parseExpression(ts, parent);
            columns.add(toColumn(e, parseAlias(ts)));
            if (!ts.peek().matches(",")) {
                return columns;
            }
            ts.advance();
        }
    }

    private static String parseAlias(TokenStream ts) throws PrefixedException {
        Token token = ts.peek();
        if (token.matches("AS")) {
            ts.advance();
            token = ts.peek();
            if (token.type != TokenType.Identifier && token.type != TokenType.Literal) {
                throw ts.error(Messages.format("Expected an alias but found '{0}'.", token.text));
            }
            return ts.advance().text;
        }
        if (token.type == TokenType.Identifier || token.type == TokenType.Literal) {
            return ts.advance().text;
        }
        return null;
    }

    // Wraps an expression as a select-list column with its alias
    private static SelectColumn toColumn(Expression e, String alias) {
        if (e instanceof StarExpression) {
            return (StarExpression) e;
        } else if (e instanceof Identifier) {
            Identifier id = (Identifier) e;
            return alias == null ? id : new Identifier(id.getTable(), id.getName(), alias);
        } else if (e instanceof FunctionCall) {
            FunctionCall f = (FunctionCall) e;
            return alias == null ? f : new FunctionCall(f.getName(), alias, f.getArguments());
        } else if (e instanceof BinaryExpression) {
            return new AliasedBinaryExpression(alias, (BinaryExpression) e);
        } else if (e instanceof ExpressionGroup) {
            return alias == null ? new SourceNode((ExpressionGroup) e) : new SourceNode(alias, (ExpressionGroup) e);
        }
        return new ExpressionColumn(alias, e);
    }

    // FROM items: tables, sub-queries, comma lists and JOINs
    // Each FROM item carries its joins as a chain (item.getJoin(), then the joined table's getJoin() ...);
    // the target also lists all of them in getJoins()
    public static void parseFromList(ParseContext context, FromListStatement target, TokenStream ts) throws PrefixedException {
        TableRef item = parseFromItem(ts, context);
        ExpressionList<JoinClause> chain = new ExpressionList<JoinClause>();
        while (true) {
            Token token = ts.peek();
            if (token.matches(",")) {
                ts.advance();
                addFromItem(target, item, chain);
                item = parseFromItem(ts, context);
                chain = new ExpressionList<JoinClause>();
                continue;
            }
            JoinType type;
            if (token.matches("JOIN") || token.matches("INNER")) {
                type = JoinType.INNER;
            } else if (token.matches("LEFT")) {
                type = JoinType.LEFT;
            } else if (token.matches("RIGHT")) {
                type = JoinType.RIGHT;
            } else if (token.matches("FULL")) {
                type = JoinType.FULL;
            } else if (token.matches("CROSS")) {
                type = JoinType.CROSS;
            } else {
                addFromItem(target, item, chain);
                return;
            }
            if (!token.matches("JOIN")) {
                ts.advance();
                if (type != JoinType.INNER && type != JoinType.CROSS && ts.peek().matches("OUTER")) {
                    ts.advance();
                }
            }
            ts.expect("JOIN");
            TableRef joined = parseFromItem(ts, context);
            SqlCondition condition = null;
            if (type != JoinType.CROSS) {
                ts.expect("ON");
                condition = toCondition(parseExpression(ts, target));
            }
            chain.add(new JoinClause(type, joined, condition));
        }
    }

    private static void addFromItem(FromListStatement target, TableRef item, ExpressionList<JoinClause> chain) {
        JoinClause next = null;
        ExpressionList<JoinClause> linked = new ExpressionList<JoinClause>();
        for (int i = chain.size() - 1; i >= 0; i--) {
            JoinClause join = chain.get(i);
            TableRef right = next == null ? join.getTable() : TableRef.builder(join.getTable()).join(next).build();
            next = new JoinClause(join.getJoinType(), right, join.getCondition());
            linked.add(0, next);
        }
        if (next != null) {
            item = TableRef.builder(item).join(next).build();
        }
        if (target.getTables().isEmpty()) {
            target.setTable(item);
        }
        target.getTables().add(item);
        target.getJoins().addAll(linked);
    }

    private static TableRef parseFromItem(TokenStream ts, ParseContext context) throws PrefixedException {
        if (isSubquery(ts)) {
            ts.advance();
            QueryNode query = parseSelect(ts, context);
            ts.expect(")");
            return TableRef.nestedQuery(query).alias(parseAlias(ts)).build();
        }
        TableRef ref = parseTableRef(ts, context);
        String alias = parseAlias(ts);
        String view = context == null ? null
                : PlanConverter.getViews(context.getConnection()).get(ref.getName().toLowerCase());
        if (view != null) {
            // a local view of the connection reads as its query
            return TableRef.nestedQuery(parseSelect(new TokenStream(view), context))
                    .alias(alias == null ? ref.getName() : alias).build();
        }
        return alias == null ? ref : TableRef.builder(ref).alias(alias).build();
    }

    public static SqlCondition parseWhere(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        if (!ts.peek().matches("WHERE")) {
            return null;
        }
        ts.advance();
        return toCondition(parseExpression(ts, parent));
    }

    // LIMIT n [OFFSET m], the count held as the options of the returned clause
    public static LimitClause parseLimit(TokenStream ts, ParsedStatement parent) throws PrefixedException {
        if (!ts.peek().matches("LIMIT")) {
            return null;
        }
        ts.advance();
        Expression count = parseAdditive(ts, parent);
        ExpressionList<SelectColumn> elements = new ExpressionList<SelectColumn>();
        elements.add(new ExpressionColumn("LIMIT", count));
        if (ts.peek().matches("OFFSET")) {
            ts.advance();
            elements.add(new ExpressionColumn("OFFSET", parseAdditive(ts, parent)));
        }
        return new LimitClause(elements, count);
    }

    // ORDER BY, then LIMIT/OFFSET, after a statement's body
    public static void parseTrailingClauses(ParsedStatement node, TokenStream ts) throws PrefixedException {
        if (ts.peek().matches("ORDER")) {
            ts.advance();
            ts.expect("BY");
            for (boolean first = true; first || ts.peek().matches(","); first = false) {
                if (!first) {
                    ts.advance();
                }
                Expression e = parseExpression(ts, node);
                boolean descending = ts.peek().matches("DESC");
                if (descending || ts.peek().matches("ASC")) {
                    ts.advance();
                }
                node.getOrderBy().add(new SortItem(e, descending));
            }
        }
        if (node instanceof QueryNode) {
            QueryNode query = (QueryNode) node;
            LimitClause limit = parseLimit(ts, node);
            if (limit != null) {
                // a parameter count stays in the limit clause only
                query.limit = intValue(limit.getOptions(), -1);
                if (limit.getElements().size() > 1) {
                    query.offset = intValue(limit.getElements().get(1).getExpression(), 0);
                }
                if (node instanceof FromListStatement) {
                    ((FromListStatement) node).setLimitClause(limit);
                }
            } else if (ts.peek().matches("OFFSET")) {
                ts.advance();
                query.offset = intValue(parseAdditive(ts, node), 0);
            }
        }
    }

    private static int intValue(Expression e, int defaultValue) {
        return e.getValue() == null ? defaultValue : e.getValue().toInt(defaultValue);
    }

    public static boolean isSelectStart(TokenStream ts) throws PrefixedException {
        return ts.peek().matches("SELECT");
    }

    // SELECT ... [UNION [ALL] | EXCEPT | INTERSECT SELECT ...] [ORDER BY ...] [LIMIT n [OFFSET m]]
    public static QueryNode parseSelect(TokenStream ts, ParseContext context) throws PrefixedException {
        CompoundNodeBase result = parseSelectCore(ts, context);
        while (true) {
            SetOperator op;
            Token token = ts.peek();
            if (token.matches("UNION")) {
                ts.advance();
                op = SetOperator.UNION;
                if (ts.peek().matches("ALL")) {
                    ts.advance();
                    op = SetOperator.UNION_ALL;
                }
            } else if (token.matches("EXCEPT")) {
                ts.advance();
                op = SetOperator.EXCEPT;
            } else if (token.matches("INTERSECT")) {
                ts.advance();
                op = SetOperator.INTERSECT;
            } else {
                break;
            }
            CompoundNode compound = new CompoundNode(result, context);
            compound.setSetOperator(op);
            compound.setRight(parseSelectCore(ts, context));
            result = compound;
        }
        parseTrailingClauses(result, ts);
        return result;
    }

    private static CompoundNodeBase parseSelectCore(TokenStream ts, ParseContext context) throws PrefixedException {
        if (ts.peek().matches("(")) {
            ts.advance();
            QueryNode inner = parseSelect(ts, context);
            ts.expect(")");
            return (CompoundNodeBase) inner;
        }
        ts.expect("SELECT");
        FromListStatement select = new FromListStatement(context);
        if (ts.peek().matches("DISTINCT")) {
            ts.advance();
            select.setDistinct(true);
        } else if (ts.peek().matches("ALL")) {
            ts.advance();
        }
        if (ts.peek().matches("TOP") && !nextIs(ts, ",") && !nextIs(ts, "FROM")) {
            ts.advance();
            select.limit = intValue(parsePrimary(ts, select), -1);
        }
        select.setColumns(parseColumnList(ts, select));
        if (ts.peek().matches("FROM")) {
            ts.advance();
            parseFromList(context, select, ts);
        }
        select.setWhere(parseWhere(ts, select));
        if (ts.peek().matches("GROUP")) {
            ts.advance();
            ts.expect("BY");
            select.getGroupBy().addAll(parseExpressions(ts, select));
        }
        if (ts.peek().matches("HAVING")) {
            ts.advance();
            select.setHaving(toCondition(parseExpression(ts, select)));
        }
        return select;
    }

    // INSERT|UPSERT INTO t [(cols)] VALUES (...)[, (...)] | SELECT ...
    private static InsertStatement parseInsert(TokenStream ts, ParseContext context) throws PrefixedException {
        InsertStatement insert = new InsertStatement(context);
        insert.setVerb(ts.advance().text.toUpperCase());
        ts.expect("INTO");
        TableRef table = parseTableRef(ts, context);
        insert.setTable(table);
        insert.setAlias(table.getName());
        if (ts.peek().matches("(") && !isSubquery(ts)) {
            ts.advance();
            insert.setFields(parseColumnList(ts, insert));
            ts.expect(")");
        }
        if (ts.peek().matches("VALUES")) {
            ts.advance();
            for (boolean first = true; first || ts.peek().matches(","); first = false) {
                if (!first) {
                    ts.advance();
                }
                ts.expect("(");
                ExpressionList<Expression> row = parseExpressions(ts, insert);
                ts.expect(")");
                if (insert.getColumns().size() > 0 && row.size() != insert.getColumns().size()) {
                    throw ts.error(Messages.localize("VALUES clause does not match with columns list."));
                }
                insert.getRows().add(row.toArray(new Expression[0]));
            }
        } else if (isSelectStart(ts) || isSubquery(ts)) {
            insert.setSelect(parseSelect(ts, context));
        } else {
            throw syntaxError(ts);
        }
        return insert;
    }

    // DELETE [FROM] t [WHERE cond | WHERE EXISTS SELECT ...]
    private static DeleteStatement parseDelete(TokenStream ts, ParseContext context) throws PrefixedException {
        DeleteStatement delete = new DeleteStatement(context);
        ts.expect("DELETE");
        if (ts.peek().matches("FROM")) {
            ts.advance();
        }
        TableRef table = parseTableRef(ts, context);
        delete.setTable(table);
        delete.setAlias(table.getName());
        if (ts.peek().matches("WHERE") && nextIs(ts, "EXISTS")) {
            ts.advance();
            ts.advance();
            delete.setSelectSource(parseSelect(ts, context));
        } else {
            delete.setWhere(parseWhere(ts, delete));
        }
        return delete;
    }

    // CALL name[(args)] or {CALL name[(args)]}
    private static CallStatement parseCall(TokenStream ts, ParseContext context) throws PrefixedException {
        boolean braced = ts.peek().matches("{");
        if (braced) {
            ts.advance();
        }
        ts.expect("CALL");
        CallStatement call = new CallStatement(context);
        TableRef name = parseTableRef(ts, context);
        call.setTable(name);
        call.setProcedureName(name.qualifiedName());
        if (ts.peek().matches("(")) {
            ts.advance();
            if (!ts.peek().matches(")")) {
                call.setArguments(parseExpressions(ts, call));
            }
            ts.expect(")");
        }
        if (braced) {
            ts.expect("}");
        }
        return call;
    }

    // DROP TABLE [IF EXISTS] name: the table, IF EXISTS as its flag
    private static CreateTarget parseDropTable(TokenStream ts) throws PrefixedException {
        ts.expect("DROP");
        ts.expect("TABLE");
        boolean ifExists = ts.peek().matches("IF");
        if (ifExists) {
            ts.advance();
            ts.expect("EXISTS");
        }
        return new CreateTarget(parseTableRef(ts, null).getName(), ifExists);
    }

    // CREATE TABLE [IF NOT EXISTS] name (column type[(n[,m])] [NOT NULL|NULL] [PRIMARY KEY] [UNIQUE] [DEFAULT v], ...
    //   [, PRIMARY KEY (column)])
    private static CreateTarget parseCreateTable(TokenStream ts) throws PrefixedException {
        ts.expect("CREATE");
        ts.expect("TABLE");
        boolean ifNotExists = false;
        if (ts.peek().matches("IF")) {
            ts.advance();
            ts.expect("NOT");
            ts.expect("EXISTS");
            ifNotExists = true;
        }
        CreateTarget target = new CreateTarget(parseTableRef(ts, null).getName(), ifNotExists);
        ts.expect("(");
        for (boolean first = true; first || ts.peek().matches(","); first = false) {
            if (!first) {
                ts.advance();
            }
            if (ts.peek().matches("PRIMARY")) {
                ts.advance();
                ts.expect("KEY");
                ts.expect("(");
                String key = parseDottedName(ts).get(0);
                ts.expect(")");
                for (ColumnDefinition column : target.getColumns()) {
                    column.primaryKey |= column.name.equalsIgnoreCase(key);
                }
                continue;
            }
            ColumnDefinition column = new ColumnDefinition();
            column.name = parseDottedName(ts).get(0);
            column.typeCode = ts.advance().text;
            column.nullable = true;
            if (ts.peek().matches("(")) {
                ts.advance();
                column.typeName = ts.advance().text;
                if (ts.peek().matches(",")) {
                    ts.advance();
                    column.typeArg = ts.advance().text;
                }
                ts.expect(")");
            }
            while (true) {
                Token token = ts.peek();
                if (token.matches("NOT")) {
                    ts.advance();
                    ts.expect("NULL");
                    column.nullable = false;
                } else if (token.matches("NULL")) {
                    ts.advance();
                } else if (token.matches("PRIMARY")) {
                    ts.advance();
                    ts.expect("KEY");
                    column.primaryKey = true;
                } else if (token.matches("UNIQUE")) {
                    ts.advance();
                    column.unique = true;
                } else if (token.matches("DEFAULT")) {
                    ts.advance();
                    column.defaultValue = ts.advance().text;
                } else {
                    break;
                }
            }
            target.getColumns().add(column);
        }
        ts.expect(")");
        return target;
    }
}

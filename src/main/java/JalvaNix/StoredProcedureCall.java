package JalvaNix;

/** Represents a parsed stored procedure call statement
 *  syntax node.
 */
public class StoredProcedureCall extends ParsedStatement {

    /** Parameter list, if any, for the stored procedure call. */
    private ExpressionList<SelectColumn> parameters;

    // {{ Instance interface

    public StoredProcedureCall(TokenStream reader, ParseContext options) throws Exception {
        super(options);

        // The leading keyword is consumed without being checked.
        reader.advance();       // skip the leading keyword
        parseProcedureName(reader);
        parseParameters(reader);
    }

    /**Create a blank stored procedure call object. */
    public StoredProcedureCall(ParseContext options) {
        super(options);
    }

    @Override
    public void accept(SqlVisitor visitor) throws Exception {
        // Visitors see only the procedure's table, never the parameter expressions.
        table.accept(visitor);
    }

    @Override
    public ExpressionList<SelectColumn> getFields() {
        // Parameters stay null when the call has none, so the base fields are returned then.
        if (parameters != null) {
            return parameters;
        } else {
            return super.getFields();
        }
    }

    // }}

    // {{ Initialization

    /** Make a deep copy of this object. */
    @Override
    public Object clone() {
        StoredProcedureCall copy = new StoredProcedureCall(null);
        copy.copyFrom(this);
        return copy;
    }

    /** Copy properties from another object to this one. */
    @Override
    protected void copyFrom(ParsedStatement node) {
        super.copyFrom(node);
        StoredProcedureCall src = (StoredProcedureCall) node;
        // The parameter list is cloned so the copy does not share it with the source.
        this.parameters = src.parameters == null ? null : (ExpressionList<SelectColumn>) src.parameters.clone();
    }

    /** Parse the stored procedure name. */
    protected void parseProcedureName(TokenStream reader) throws Exception {
        TableRef name = SqlParserUtil.parseTableRef(reader, super.owner);
        if (StringUtil.isNullOrEmpty(name.getName())) {
            throw (reader.error(Messages.localize("Expected stored procedure name but statement ended prematurely.")));
        }
        super.alias = name.getName();
        // The alias is the bare procedure name; catalog and schema are kept on the table
        // reference.
        super.table = TableRef.builder(name.getCatalog(), name.getSchema(), super.alias).build();
    }

    /** Parse the list of parameters passed to the procedure. */
    protected void parseParameters(TokenStream reader) throws Exception {
        // Bail out if there are no parameter expressions left to process.

        if (reader.isAtEnd()) {return;}

        Token token = reader.peek();
        // A trailing end token is consumed and leaves parameters null.
        if (token.isEnd()) {reader.advance(); return;}

        // Parse any parameter expressions.

        parameters = new ExpressionList<>();
        // Arguments are separated by commas. The first token that is not a comma ends the list
        // without being consumed.
        while (!reader.isAtEnd()) {
            // Extract the next parameter expression.

            Expression name  = null;

            Expression value = null;

            // Expect a name/value pair, unless it's a question mark.

            token = reader.peek();
            if (token.type == TokenType.Parameter) {
                // A "?" followed by "=" becomes the argument name. Alone, it is a positional value
                // and is not recorded in orderBy.
                if (token.matches("?")) {
                    name  = SqlParserUtil.parseExpression(reader, this);
                    value = parseDefaultValue(reader);
                    if (value == null) {value = name; name = null;}
                } else {
                    // A named parameter without "=" becomes a positional value and is recorded in
                    // orderBy.
                    name = new ColumnExpression(token.text);
                    reader.advance();
                    value = parseDefaultValue(reader);
                    if (value == null) {

                        value = name;
                        name = null;
                        super.orderBy.add((ColumnExpression) value);
                    }
                }
            } else if (token.type == TokenType.Identifier || token.type == TokenType.Keyword) {
                name = new ColumnExpression(token.text);
                String tmp = token.text;
                reader.advance();
                value = parseDefaultValue(reader);
                if (value == null) {
                    // A bare word without "=" becomes a string literal of its own text, e.g. abc
                    // gives the string "abc".
                    value = new ColumnExpression(null, new Value(ValueType.STRING, tmp));
                    name = null;
                    super.orderBy.add( (ColumnExpression) value);

                }
            } else {
                // Literals are typed from the token. Any other token type is taken as string text.
                if (token.type == TokenType.Number) {
                    value = new ColumnExpression(ValueType.NUMBER, token.text);
                } else if (token.type == TokenType.Bool) {
                    value = new ColumnExpression(ValueType.BOOLEAN, token.text);
                } else if (token.type == TokenType.Null) {

                    value = new ColumnExpression(Value.nullValue());
                } else {
                    value = new ColumnExpression(ValueType.STRING, token.text);

                }
                reader.advance();
                super.orderBy.add( (ColumnExpression) value);
            }

            // The name is null for positional arguments.
            Identifier colRef = new ExecArgument(name != null ? ((ColumnExpression) name).getName() : null, value);
            parameters.add(colRef);

            // Done with this param value; keep looping if we have more.

            if (reader.peek().matches(",")) {
                reader.advance();
            } else {
                break;
            }
        }
    }

    /** @return An optional default value, if the next token is an "=" sign.
     */
    private Expression parseDefaultValue(TokenStream reader) throws Exception {
        Token token = reader.peek();
        Expression value = null;
        if (token.matches("=")) {
            reader.advance();
            token = reader.peek();

            // A token that starts an expression is parsed in full. Anything else is taken as a
            // single-token literal, with unknown types becoming strings.
            if (token.startsExpression()) {
                value = SqlParserUtil.parseExpression(reader, this);
            } else if (token.type == TokenType.Number) {
                value = new ColumnExpression(ValueType.NUMBER, token.text);
                reader.advance();
            } else if (token.type == TokenType.Null) {
                value = new ColumnExpression(Value.nullValue());
                reader.advance();
            } else if (token.type == TokenType.Bool) {
                value = new ColumnExpression(ValueType.BOOLEAN, token.text);
                reader.advance();
            } else {
                value = new ColumnExpression(ValueType.STRING, token.text);
                reader.advance();
            }
        }
        return value;
    }

    // }}
}

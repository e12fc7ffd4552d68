package JalvaNix;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Replaces parameter placeholders with actual values.
 *
 * This class attempts to ignore parameters inside quotes or comments.
 *
 * Supported parameter syntax:
 * <ul>
 * <li>@a - any name followed by a non alphanumeric character</li>
 * <li>?  - positional parameter placeholder</li>
 * </ul>
 */
public class SqlParamBinder {

    /**
     * SQL to bind.
     */
    private String sql;

    /**
     * Current parsing position.
     */
    private int pos;

    /**
     * Index of next positional parameter.
     */
    private int paramIndex;

    /**
     * SQL so far.
     */
    private StringBuilder out;

    /**
     * SQL parameter values.
     */
    private ParameterList params;

    /**
     * Whether backslashes escape quote symbols.
     */
    private boolean backslashEscapes = false;

    /**
     * Whether to write parameter values directly (without quotes).
     */
    private boolean rawValues = true;

    /**
     * Whether to validate JSON parameter values.
     */
    private boolean validateJson = true;

    /**
     * JSON parameter parser.
     */
    private JsonValueParser jsonParser;

    /**
     * Positional placeholders are numbered from 1, so the first ? is looked up as parameter "1".
     */
    public SqlParamBinder(String sql, ParameterList params) {
        this.sql = sql;
        pos = 0;
        paramIndex = 1;
        out = new StringBuilder();
        this.params = params;
    }

    /**
     * Whether to write parameter values directly (without quotes).
     */
    public void setRawValues(boolean rawValues) {
        this.rawValues = rawValues;
    }

    /**
     * Whether to validate JSON parameter values.
     * @param validateJson JSON validation flag
     */
    public void setValidateJson(boolean validateJson) {
        // The parser is created here only when validation is switched on; checkJson still creates
        // one lazily because validation is on by default without this setter being called.
        this.validateJson = validateJson;
        if (this.validateJson) {
            jsonParser = new JsonValueParser();
        }
    }

    /**
     * Whether backslashes escape quote symbols.
     * @param backslashEscapes flag value
     */
    public void setBackslashEscapes(boolean backslashEscapes) {
        this.backslashEscapes = backslashEscapes;
    }

    public String bind() throws PrefixedException {
        // With no parameters the SQL is returned untouched, placeholders included, and nothing is
        // scanned.
        if (params == null || params.size() == 0) {
            return sql;
        }

        while (pos < sql.length()) {
            char ch = sql.charAt(pos);
            if (ch == '@') {
                readNamed();
            } else if (ch == '?') {
                bindPositional();
            } else if (ch == '\'') {
                readSingleQuoted();
            } else if (ch == '"') {
                readDoubleQuoted();
            } else if (ch == '`') {
                readBacktick();
            } else if (ch == '/') {
                readComment();
            } else if (ch == '-' && sql.startsWith("--", pos)) {
                readLineComment();
            } else {
                pos++;
                out.append(ch);
            }
        }

        return out.toString();
    }

    private void bindParam(String name) throws PrefixedException {
        // The first parameter whose name matches wins; later ones with the same name are never
        // used.
        for (Parameter param : params) {
            if (StringUtil.matches(name, param.getName())) {
                // A null value is written as the bare keyword null whatever its SQL type.
                if (param.getValue() == null) {
                    out.append("null");
                    return;
                }
                switch (param.getSqlType()) {
                    case Types.TINYINT:
                    case Types.BIGINT:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.FLOAT:
                    case Types.DOUBLE:
                    case Types.BOOLEAN:
                        // Numeric and boolean values go in unquoted, so they must be plain
                        // literals; anything else is rejected with the same error as an unknown
                        // name.
                        String literal = param.getText();
                        if (!isScalarLiteral(literal)) {
                            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                                    .category(ErrorCategory.SQL)
                                    .code(393220)
                                    .message("Could not bind parameter " + name + " in passthrough query")
                                    .build());
                        }
                        out.append(literal);
                        break;
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP:
                        // Date and time values are always quoted, and "" is written when quoting
                        // yields null.
                        out.append(StringUtil.defaultIfNull(StringUtil.quote(param.getText()), "\"\""));
                        break;
                    default:
                        // With raw values on, text is inserted exactly as given, after an optional
                        // JSON check.
                        if (rawValues) {
                            String value = param.getText();
                            if (validateJson) {
                                checkJson(name, value);
                            }
                            out.append(value);
                        } else {
                            out.append(StringUtil.defaultIfNull(StringUtil.quote(param.getText()), "\"\""));
                        }
                        break;
                }
                return;
            }
        }
        // No parameter matched this name or position.
        throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                .category(ErrorCategory.SQL)
                .code(393220)
                .message("Could not bind parameter " + name + " in passthrough query")
                .build());
    }

    /**
     * Checks that a numeric or boolean parameter text is a plain literal.
     */
    private static boolean isScalarLiteral(String text) {
        // A null text counts as a literal and is let through.
        if (text == null) {
            return true;
        }
        String trimmed = text.trim();
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
            return true;
        }
        try {
            // BigDecimal accepts forms such as "-2", "0.5" and "1.5E3"; "1 2" or "abc" throw and
            // are refused. The check uses the trimmed text, but the untrimmed text is what gets
            // appended.
            new BigDecimal(trimmed);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Validates JSON param value.
     * @param value JSON string
     * @throws PrefixedException on invalid JSON
     */
    private void checkJson(String name, String value) throws PrefixedException {
        if (jsonParser == null) {
            jsonParser = new JsonValueParser();
        }
        jsonParser.reset();
        jsonParser.setLenient(false);
        jsonParser.setKeepValues(false);
        String jsonToParse = value.trim();
        // wrap scalar values into an array so they can be parsed
        if (!jsonToParse.startsWith("[") && !jsonToParse.startsWith("{")) {
            // A bare scalar such as 42 or "abc" is not a JSON document on its own here, so it is
            // checked as [42] or ["abc"].
            jsonToParse = "[" + jsonToParse + "]";
        }
        jsonParser.setInput(jsonToParse);
        try {
            jsonParser.parse(); // if there are no errors, just discard the parsing result
            jsonParser.finish();
        } catch (InvalidJsonException e) {
            throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.DATA_SOURCE, 327685, "Could not parse parameter [" + name + "] as JSON value"));
        }
    }

    private void readNamed() throws PrefixedException {
        pos++;
        if (pos == sql.length()) {
            out.append('@');
            return;
        }
        char ch = sql.charAt(pos);
        // "@@" is copied as "@@" and starts no parameter.
        if (ch == '@') {
            pos++;
            out.append('@');
        }
        // An '@' followed by whitespace, or by the second '@' of "@@", is copied as text.
        if (ch == '@' || Character.isWhitespace(ch)) {
            out.append('@');
            return;
        }

        StringBuilder name = new StringBuilder();
        // The name runs over letters, digits and '_' and stops at the first other character, which
        // the main loop then handles.
        while (pos < sql.length()) {
            char c = sql.charAt(pos);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                break;
            }

            name.append(c);
            pos++;
        }
        bindParam(name.toString());
    }

    /**
     * Replaces positional parameters: ?
     */
    private void bindPositional() throws PrefixedException {
        pos++;
        bindParam(paramIndex + "");
        paramIndex++;
    }

    /**
     * Copies single quoted string as-is, respecting escapes inside it.
     */
    private void readSingleQuoted() {
        // A doubled quote such as 'a''b' closes and reopens the literal, so it is copied intact in
        // both modes.
        pos++;
        out.append('\'');
        if (backslashEscapes) {
            boolean escaped = false;
            for (; pos < sql.length(); ) {
                char ch = sql.charAt(pos);
                // A quote preceded by an unconsumed backslash does not close the literal, e.g.
                // 'it\'s'.
                boolean quoted = !escaped && ch == '\'';
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                }
                out.append(ch);
                pos++;
                if (quoted) {
                    break;
                }
            }
        } else {
            // Without backslash escapes, the first quote after the opening one ends the literal.
            for (; pos < sql.length(); ) {
                char ch = sql.charAt(pos);
                out.append(ch);
                pos++;
                if (ch == '\'') {
                    break;
                }
            }
        }
    }

    /**
     * Copies double quoted string as-is, respecting escapes inside it.
     */
    private void readDoubleQuoted() {
        pos++;
        out.append('"');
        // Here a backslash always escapes, whatever backslashEscapes says.
        boolean escaped = false;
        for (; pos < sql.length(); ) {
            char ch = sql.charAt(pos);
            boolean quoted = !escaped && ch == '"';
            if (escaped) {
                escaped = false;
            } else if (ch == '\\') {
                escaped = true;
            }
            out.append(ch);
            pos++;
            if (quoted) {
                break;
            }
        }
    }

    /**
     * Copies back quoted symbol as-is.
     */
    private void readBacktick() {
        pos++;
        out.append('`');
        for (; pos < sql.length(); ) {
            char ch = sql.charAt(pos);
            out.append(ch);
            pos++;
            if (ch == '`') {
                // A doubled backtick inside the identifier is an escaped backtick, e.g. `a``b`,
                // and does not end it.
                if (pos < sql.length() && sql.charAt(pos) == '`') {
                    out.append(sql.charAt(pos++));
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Copies C style comment.
     */
    private void readComment() {
        pos++;
        out.append('/');
        if (pos == sql.length()) {
            return;
        }
        if (sql.charAt(pos) != '*') {
            return;
        }
        out.append('*');
        pos++;
        boolean afterStar = false;
        for (; pos < sql.length(); ) {
            char ch = sql.charAt(pos);
            out.append(ch);
            pos++;
            if (ch == '*') {
                afterStar = true;
            } else if (afterStar && ch == '/') {
                return;
            } else {
                afterStar = false;
            }
        }
    }

    /**
     * Copies -- comment up to the end of the line.
     */
    private void readLineComment() {
        // The newline is left for the main loop, which copies it; a comment on the last line runs
        // to the end.
        int end = sql.indexOf('\n', pos);
        end = end < 0 ? sql.length() : end;
        out.append(sql, pos, end);
        pos = end;
    }
}

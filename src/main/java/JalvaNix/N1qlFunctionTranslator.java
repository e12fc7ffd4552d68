/*
 * Translates SQL function calls, including many SQL Server style names, into N1QL expression text.
 * A static table maps upper-case function names to FunctionDescriptor entries, but translate reads
 * only a descriptor's numeric flag, in its last branch; before that, a chain of lower-case name
 * checks builds a dedicated rewrite for each specially handled function. Argument text comes from
 * the CouchbaseQueryTranslator given to the constructor and is usually wrapped in TOSTRING or
 * TONUMBER; that translator's sqlTypeOf answers also steer EXPR and DATEADD. Date-part words are
 * read by datePartArgument and mapped to N1QL part names by datePartName. Bad argument counts or
 * unknown parts raise errors with code 0x60004, and translate returns an empty string for any name
 * it has no rewrite for.
 */
package JalvaNix;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class N1qlFunctionTranslator {
	/**
	 * Keyed by the upper-case function name, which is why translate upper-cases its lower-cased
	 * name again before the lookup. The map is public, static and mutable, so anything added at
	 * run time affects every translator instance. translate reads only a descriptor's numeric
	 * flag, so a name with no dedicated branch gets generic output only when it is present here
	 * and marked numeric.
	 */
	public static final HashMap<String, FunctionDescriptor> functionsByName;

	/**
	 * Whitelist for the EXPR pseudo-function. The operator text is copied verbatim into the
	 * generated expression, so only these tokens can appear between the two operands. All of them
	 * except "||" are arithmetic or comparison operators.
	 */
	private static final Set<String> EXPR_OPERATORS = new HashSet<String>(Arrays.asList(
			"+", "-", "*", "/", "%", "||",
			"=", "==", "!=", "<>", "<", "<=", ">", ">="));

	static {
		// Filled once when the class loads, before any translator instance exists. A repeated key
		// would replace the earlier entry, because HashMap.put overwrites.
		functionsByName = new HashMap<String, FunctionDescriptor>();
		functionsByName.put("ARRAY_AGG", new FunctionDescriptor("ARRAY_AGG", 12, 1, 1));
		functionsByName.put("ARRAY_APPEND", new FunctionDescriptor("ARRAY_APPEND", 12, 1, -1));
		functionsByName.put("ARRAY_AVG", new FunctionDescriptor("ARRAY_AVG", 8, 1, 1));
		functionsByName.put("ARRAY_CONCAT", new FunctionDescriptor("ARRAY_CONCAT", 12, 2, -1));
		functionsByName.put("ARRAY_CONTAINS", new FunctionDescriptor("ARRAY_CONTAINS", 16, 2, 2));
		functionsByName.put("ARRAY_COUNT", new FunctionDescriptor("ARRAY_COUNT", 4, 1, 1));
		functionsByName.put("ARRAY_DISTINCT", new FunctionDescriptor("ARRAY_DISTINCT", 12, 1, 1));
		functionsByName.put("ARRAY_FLATTEN", new FunctionDescriptor("ARRAY_FLATTEN", 12, 2, 2));
		functionsByName.put("ARRAY_IFNULL", new FunctionDescriptor("ARRAY_IFNULL", -99, 1, 1));
		functionsByName.put("ARRAY_INSERT", new FunctionDescriptor("ARRAY_INSERT", 12, 3, -1));
		functionsByName.put("ARRAY_INTERSECT", new FunctionDescriptor("ARRAY_INTERSECT", 12, 2, -1));
		functionsByName.put("ARRAY_LENGTH", new FunctionDescriptor("ARRAY_LENGTH", 4, 1, 1));
		functionsByName.put("ARRAY_MAX", new FunctionDescriptor("ARRAY_MAX", -99, 1, 1));
		functionsByName.put("ARRAY_MIN", new FunctionDescriptor("ARRAY_MIN", -99, 1, 1));
		functionsByName.put("ARRAY_POSITION", new FunctionDescriptor("ARRAY_POSITION", 4, 2, 2));
		functionsByName.put("ARRAY_PREPEND", new FunctionDescriptor("ARRAY_PREPEND", 12, 2, -1));
		functionsByName.put("ARRAY_PUT", new FunctionDescriptor("ARRAY_PUT", 12, 2, -1));
		functionsByName.put("ARRAY_RANGE", new FunctionDescriptor("ARRAY_RANGE", 12, 2, 3));
		functionsByName.put("ARRAY_REMOVE", new FunctionDescriptor("ARRAY_REMOVE", 12, 2, -1));
		functionsByName.put("ARRAY_REPEAT", new FunctionDescriptor("ARRAY_REPEAT", 12, 2, 2));
		functionsByName.put("ARRAY_REPLACE", new FunctionDescriptor("ARRAY_REPLACE", 12, 3, 4));
		functionsByName.put("ARRAY_REVERSE", new FunctionDescriptor("ARRAY_REVERSE", 12, 1, 1));
		functionsByName.put("ARRAY_SORT", new FunctionDescriptor("ARRAY_SORT", 12, 1, 1));
		functionsByName.put("ARRAY_STAR", new FunctionDescriptor("ARRAY_STAR", 12, 1, 1));
		functionsByName.put("ARRAY_SUM", new FunctionDescriptor("ARRAY_SUM", 8, 1, 1));
		functionsByName.put("ARRAY_SYMDIFF", new FunctionDescriptor("ARRAY_SYMDIFF", 12, 2, -1));
		functionsByName.put("ARRAY_SYMDIFFN", new FunctionDescriptor("ARRAY_SYMDIFFN", 12, 2, -1));
		functionsByName.put("ARRAY_UNION", new FunctionDescriptor("ARRAY_UNION", 12, 2, -1));
		functionsByName.put("BITAND", new FunctionDescriptor("BITAND", 4, 1, -1));
		functionsByName.put("BITCLEAR", new FunctionDescriptor("BITCLEAR", 4, 2, 2));
		functionsByName.put("BITNOT", new FunctionDescriptor("BITNOT", 4, 1, 1));
		functionsByName.put("BITOR", new FunctionDescriptor("BITOR", 4, 2, -1));
		functionsByName.put("BITSET", new FunctionDescriptor("BITSET", 4, 2, 2));
		functionsByName.put("BITSHIFT", new FunctionDescriptor("BITSHIFT", 4, 3, 3));
		functionsByName.put("BITTEST", new FunctionDescriptor("BITTEST", 16, 2, 3));
		functionsByName.put("BITXOR", new FunctionDescriptor("BITXOR", 4, 2, -1));
		functionsByName.put("GREATEST", new FunctionDescriptor("GREATEST", -99, 1, -1));
		functionsByName.put("LEAST", new FunctionDescriptor("LEAST", -99, 1, -1));
		functionsByName.put("IFNULL", new FunctionDescriptor("IFNULL", -99, 1, -1));
		functionsByName.put("IFMISSING", new FunctionDescriptor("IFMISSING", -99, 1, -1));
		functionsByName.put("IFMISSINGORNULL", new FunctionDescriptor("IFMISSINGORNULL", -99, 1, -1));
		functionsByName.put("MISSINGIF", new FunctionDescriptor("MISSINGIF", -99, 1, -1));
		functionsByName.put("NULLIF", new FunctionDescriptor("NULLIF", -99, 1, -1));
		functionsByName.put("IFINF", new FunctionDescriptor("IFINF", 8, 1, -1));
		functionsByName.put("IFNAN", new FunctionDescriptor("IFNAN", 8, 1, -1));
		functionsByName.put("IFNANORINF", new FunctionDescriptor("IFNANORINF", 8, 1, -1));
		functionsByName.put("NANIF", new FunctionDescriptor("NANIF", -99, 2, 2));
		functionsByName.put("NEGINFIF", new FunctionDescriptor("NEGINFIF", -99, 2, 2));
		functionsByName.put("POSINFIF", new FunctionDescriptor("POSINFIF", -99, 2, 2));
		functionsByName.put("CLOCK_LOCAL", new FunctionDescriptor("CLOCK_LOCAL", 93, 0, 1).withFormatArgument(0));
		functionsByName.put("CLOCK_MILLIS", new FunctionDescriptor("CLOCK_MILLIS", 93, 0, 1));
		functionsByName.put("CLOCK_STR", new FunctionDescriptor("CLOCK_STR", 93, 0, 1).withFormatArgument(0));
		functionsByName.put("CLOCK_TZ", new FunctionDescriptor("CLOCK_TZ", 93, 1, 2).withFormatArgument(1));
		functionsByName.put("CLOCK_UTC", new FunctionDescriptor("CLOCK_UTC", 93, 0, 1).withFormatArgument(0));
		functionsByName.put("DATE_ADD_MILLIS", new FunctionDescriptor("DATE_ADD_MILLIS", 4, 3, 3));
		functionsByName.put("DATE_ADD_STR", new FunctionDescriptor("DATE_ADD_STR", 93, 3, 3));
		functionsByName.put("DATE_DIFF_MILLIS", new FunctionDescriptor("DATE_DIFF_MILLIS", 4, 3, 3));
		functionsByName.put("DATE_DIFF_STR", new FunctionDescriptor("DATE_DIFF_STR", 4, 3, 3));
		functionsByName.put("DATE_FORMAT_STR", new FunctionDescriptor("DATE_FORMAT_STR", 93, 2, 2));
		functionsByName.put("DATE_PART_MILLIS", new FunctionDescriptor("DATE_PART_MILLIS", 4, 2, 3));
		functionsByName.put("DATE_PART_STR", new FunctionDescriptor("DATE_PART_STR", 4, 2, 2));
		functionsByName.put("DATE_RANGE_MILLIS", new FunctionDescriptor("DATE_RANGE_MILLIS", 12, 3, 4));
		functionsByName.put("DATE_RANGE_STR", new FunctionDescriptor("DATE_RANGE_STR", 12, 3, 4));
		functionsByName.put("DATE_TRUNC_MILLIS", new FunctionDescriptor("DATE_TRUNC_MILLIS", 4, 2, 2));
		functionsByName.put("DATE_TRUNC_STR", new FunctionDescriptor("DATE_TRUNC_STR", 93, 2, 2));
		functionsByName.put("DURATION_TO_STR", new FunctionDescriptor("DURATION_TO_STR", 12, 1, 1));
		functionsByName.put("MILLIS", new FunctionDescriptor("MILLIS", 4, 1, 1));
		functionsByName.put("MILLIS_TO_LOCAL", new FunctionDescriptor("MILLIS_TO_LOCAL", 93, 1, 2).withFormatArgument(1));
		functionsByName.put("MILLIS_TO_STR", new FunctionDescriptor("MILLIS_TO_STR", 93, 1, 2).withFormatArgument(1));
		functionsByName.put("MILLIS_TO_TZ", new FunctionDescriptor("MILLIS_TO_TZ", 93, 2, 3).withFormatArgument(2));
		functionsByName.put("MILLIS_TO_UTC", new FunctionDescriptor("MILLIS_TO_UTC", 93, 1, 2).withFormatArgument(1));
		functionsByName.put("MILLIS_TO_ZONE_NAME", new FunctionDescriptor("MILLIS_TO_ZONE_NAME", 93, 2, 3).withFormatArgument(2));
		functionsByName.put("NOW_LOCAL", new FunctionDescriptor("NOW_LOCAL", 93, 0, 1).withFormatArgument(0));
		functionsByName.put("NOW_MILLIS", new FunctionDescriptor("NOW_MILLIS", 4, 0, 0));
		functionsByName.put("NOW_TZ", new FunctionDescriptor("NOW_TZ", 93, 1, 2).withFormatArgument(1));
		functionsByName.put("NOW_STR", new FunctionDescriptor("NOW_STR", 93, 0, 1).withFormatArgument(0));
		functionsByName.put("NOW_UTC", new FunctionDescriptor("NOW_UTC", 93, 0, 1).withFormatArgument(0));
		functionsByName.put("STR_TO_DURATION", new FunctionDescriptor("STR_TO_DURATION", 4, 1, 1));
		functionsByName.put("STR_TO_MILLIS", new FunctionDescriptor("STR_TO_MILLIS", 4, 1, 1));
		functionsByName.put("STR_TO_TZ", new FunctionDescriptor("STR_TO_TZ", 93, 2, 2));
		functionsByName.put("STR_TO_UTC", new FunctionDescriptor("STR_TO_UTC", 93, 1, 1));
		functionsByName.put("STR_TO_ZONE_NAME", new FunctionDescriptor("STR_TO_ZONE_NAME", 93, 2, 2));
		functionsByName.put("WEEKDAY_MILLIS", new FunctionDescriptor("WEEKDAY_MILLIS", 12, 1, 2));
		functionsByName.put("WEEKDAY_STR", new FunctionDescriptor("WEEKDAY_STR", 12, 1, 1));
		functionsByName.put("DECODE_JSON", new FunctionDescriptor("DECODE_JSON", 12, 1, 1));
		functionsByName.put("ENCODE_JSON", new FunctionDescriptor("ENCODE_JSON", 12, 1, 1));
		functionsByName.put("ENCODED_SIZE", new FunctionDescriptor("ENCODED_SIZE", 4, 1, 1));
		functionsByName.put("POLY_LENGTH", new FunctionDescriptor("POLY_LENGTH", 4, 1, 1));
		functionsByName.put("BASE64", new FunctionDescriptor("BASE64", 12, 1, 1));
		functionsByName.put("BASE64_ENCODE", new FunctionDescriptor("BASE64_ENCODE", 12, 1, 1));
		functionsByName.put("BASE64_DECODE", new FunctionDescriptor("BASE64_DECODE", 12, 1, 1));
		functionsByName.put("META", new FunctionDescriptor("META", 12, 1, 1));
		functionsByName.put("PAIRS", new FunctionDescriptor("PAIRS", 12, 1, 1));
		functionsByName.put("UUID", new FunctionDescriptor("UUID", 66647, 0, 1));
		// Entries built with withNumericArgs are the ones the generic numeric branch of translate
		// can emit, as NAME(TONUMBER(a), ...). ROUND, CEILING, COT and SQUARE are also marked
		// numeric, but earlier branches claim them first, so the generic branch never sees those
		// four names.
		functionsByName.put("ABS", new FunctionDescriptor("ABS", 8, 1, 1).withNumericArgs());
		functionsByName.put("ACOS", new FunctionDescriptor("ACOS", 8, 1, 1).withNumericArgs());
		functionsByName.put("ASIN", new FunctionDescriptor("ASIN", 8, 1, 1).withNumericArgs());
		functionsByName.put("ATAN", new FunctionDescriptor("ATAN", 8, 1, 1).withNumericArgs());
		functionsByName.put("ATAN2", new FunctionDescriptor("ATAN2", 8, 2, 2).withNumericArgs());
		functionsByName.put("CEIL", new FunctionDescriptor("CEIL", 4, 1, 1).withNumericArgs());
		functionsByName.put("COS", new FunctionDescriptor("COS", 8, 1, 1).withNumericArgs());
		functionsByName.put("DEGREES", new FunctionDescriptor("DEGREES", 8, 1, 1).withNumericArgs());
		functionsByName.put("E", new FunctionDescriptor("E", 8, 0, 0));
		functionsByName.put("EXP", new FunctionDescriptor("EXP", 8, 1, 1).withNumericArgs());
		functionsByName.put("LN", new FunctionDescriptor("LN", 8, 1, 1).withNumericArgs());
		functionsByName.put("FLOOR", new FunctionDescriptor("FLOOR", 4, 1, 1).withNumericArgs());
		functionsByName.put("PI", new FunctionDescriptor("PI", 8, 0, 0));
		functionsByName.put("POWER", new FunctionDescriptor("POWER", 8, 2, 2).withNumericArgs());
		functionsByName.put("RADIANS", new FunctionDescriptor("RADIANS", 8, 1, 1).withNumericArgs());
		functionsByName.put("RANDOM", new FunctionDescriptor("RANDOM", 8, 0, 1).withNumericArgs());
		functionsByName.put("ROUND", new FunctionDescriptor("ROUND", 8, 1, 2).withNumericArgs());
		functionsByName.put("SIGN", new FunctionDescriptor("SIGN", 4, 1, 1).withNumericArgs());
		functionsByName.put("SIN", new FunctionDescriptor("SIN", 8, 1, 1).withNumericArgs());
		functionsByName.put("SQRT", new FunctionDescriptor("SQRT", 8, 1, 1).withNumericArgs());
		functionsByName.put("TAN", new FunctionDescriptor("TAN", 8, 1, 1).withNumericArgs());
		functionsByName.put("TRUNC", new FunctionDescriptor("TRUNC", 8, 1, 2).withNumericArgs());
		functionsByName.put("OBJECT_ADD", new FunctionDescriptor("OBJECT_ADD", 12, 3, -1));
		functionsByName.put("OBJECT_CONCAT", new FunctionDescriptor("OBJECT_CONCAT", 12, 1, -1));
		functionsByName.put("OBJECT_INNER_PAIRS", new FunctionDescriptor("OBJECT_INNER_PAIRS", 12, 1, 1));
		functionsByName.put("OBJECT_INNER_VALUES", new FunctionDescriptor("OBJECT_INNER_VALUES", 12, 1, 1));
		functionsByName.put("OBJECT_LENGTH", new FunctionDescriptor("OBJECT_LENGTH", 4, 1, 1));
		functionsByName.put("OBJECT_NAMES", new FunctionDescriptor("OBJECT_NAMES", 12, 1, 1));
		functionsByName.put("OBJECT_PAIRS", new FunctionDescriptor("OBJECT_PAIRS", 12, 1, 1));
		functionsByName.put("OBJECT_PUT", new FunctionDescriptor("OBJECT_PUT", 12, 3, -1));
		functionsByName.put("OBJECT_RENAME", new FunctionDescriptor("OBJECT_RENAME", 12, 3, -1));
		functionsByName.put("OBJECT_REMOVE", new FunctionDescriptor("OBJECT_REMOVE", 12, 2, -1));
		functionsByName.put("OBJECT_REPLACE", new FunctionDescriptor("OBJECT_REPLACE", 12, 3, -1));
		functionsByName.put("OBJECT_UNWRAP", new FunctionDescriptor("OBJECT_UNWRAP", -99, 1, 1));
		functionsByName.put("OBJECT_VALUES", new FunctionDescriptor("OBJECT_VALUES", 12, 1, 1));
		functionsByName.put("REGEXP_CONTAINS", new FunctionDescriptor("REGEXP_CONTAINS", 16, 2, 2));
		functionsByName.put("REGEXP_LIKE", new FunctionDescriptor("REGEXP_LIKE", 16, 2, 2));
		functionsByName.put("REGEXP_POSITION", new FunctionDescriptor("REGEXP_POSITION", 4, 2, 2));
		functionsByName.put("REGEXP_REPLACE", new FunctionDescriptor("REGEXP_REPLACE", 12, 3, 4));
		functionsByName.put("CONTAINS", new FunctionDescriptor("CONTAINS", 16, 2, 2));
		functionsByName.put("INITCAP", new FunctionDescriptor("INITCAP", 12, 1, 1));
		functionsByName.put("LENGTH", new FunctionDescriptor("LENGTH", 4, 1, 1));
		functionsByName.put("LOWER", new FunctionDescriptor("LOWER", 12, 1, 1));
		functionsByName.put("LTRIM", new FunctionDescriptor("LTRIM", 12, 1, 1));
		functionsByName.put("POSITION", new FunctionDescriptor("POSITION", 4, 2, 2));
		functionsByName.put("REPEAT", new FunctionDescriptor("REPEAT", 12, 2, 2));
		functionsByName.put("REPLACE", new FunctionDescriptor("REPLACE", 12, 3, 4));
		functionsByName.put("REVERSE", new FunctionDescriptor("REVERSE", 12, 1, 1));
		functionsByName.put("RTRIM", new FunctionDescriptor("RTRIM", 12, 1, 2));
		functionsByName.put("SPLIT", new FunctionDescriptor("SPLIT", 12, 1, 2));
		functionsByName.put("SUBSTR", new FunctionDescriptor("SUBSTR", 12, 2, 3));
		functionsByName.put("SUFFIXES", new FunctionDescriptor("SUFFIXES", 12, 1, 1));
		functionsByName.put("TITLE", new FunctionDescriptor("TITLE", 12, 1, 1));
		functionsByName.put("TRIM", new FunctionDescriptor("TRIM", 12, 1, 3));
		functionsByName.put("UPPER", new FunctionDescriptor("UPPER", 12, 1, 1));
		functionsByName.put("CONTAINS_TOKEN", new FunctionDescriptor("CONTAINS_TOKEN", 16, 2, 3));
		functionsByName.put("CONTAINS_TOKEN_LIKE", new FunctionDescriptor("CONTAINS_TOKEN_LIKE", 16, 2, 3));
		functionsByName.put("CONTAINS_TOKEN_REGEXP", new FunctionDescriptor("CONTAINS_TOKEN_REGEXP", 16, 2, 3));
		functionsByName.put("HAS_TOKEN", new FunctionDescriptor("HAS_TOKEN", 16, 2, 3));
		functionsByName.put("TOKENS", new FunctionDescriptor("TOKENS", 12, 1, -1));
		functionsByName.put("ISARRAY", new FunctionDescriptor("ISARRAY", 16, 1, 1));
		functionsByName.put("ISATOM", new FunctionDescriptor("ISATOM", 16, 1, 1));
		functionsByName.put("ISBOOLEAN", new FunctionDescriptor("ISBOOLEAN", 16, 1, 1));
		functionsByName.put("ISNUMBER", new FunctionDescriptor("ISNUMBER", 16, 1, 1));
		functionsByName.put("ISOBJECT", new FunctionDescriptor("ISOBJECT", 16, 1, 1));
		functionsByName.put("ISSTRING", new FunctionDescriptor("ISSTRING", 16, 1, 1));
		functionsByName.put("TYPE", new FunctionDescriptor("TYPE", 12, 1, 1));
		functionsByName.put("TOARRAY", new FunctionDescriptor("TOARRAY", 12, 1, 1));
		functionsByName.put("TOATOM", new FunctionDescriptor("TOATOM", 12, 1, 1));
		functionsByName.put("TOBOOLEAN", new FunctionDescriptor("TOBOOLEAN", 16, 1, 1));
		functionsByName.put("TONUMBER", new FunctionDescriptor("TONUMBER", 8, 1, 1));
		functionsByName.put("TOOBJECT", new FunctionDescriptor("TOOBJECT", 12, 1, 1));
		functionsByName.put("TOSTRING", new FunctionDescriptor("TOSTRING", 12, 1, 1));
		// The entries from here on are mostly SQL Server or ODBC style names. translate rewrites
		// each of them through its own branch rather than passing it through unchanged.
		functionsByName.put("CEILING", new FunctionDescriptor("CEILING", 4, 1, 1).withNumericArgs());
		functionsByName.put("COT", new FunctionDescriptor("COT", 8, 1, 1).withNumericArgs());
		functionsByName.put("DATEPART", new FunctionDescriptor("DATEPART", 4, 2, 3));
		functionsByName.put("DATEADD", new FunctionDescriptor("DATEADD", 93, 3, 3));
		functionsByName.put("DATEDIFF", new FunctionDescriptor("DATEDIFF", 4, 3, 3));
		functionsByName.put("DATE_TRUNC2", new FunctionDescriptor("DATE_TRUNC2", 93, 2, 3));
		functionsByName.put("DATENAME", new FunctionDescriptor("DATENAME", 12, 2, 3));
		functionsByName.put("ENDSWITH", new FunctionDescriptor("ENDSWITH", 16, 2, 2));
		functionsByName.put("STARTSWITH", new FunctionDescriptor("STARTSWITH", 16, 2, 2));
		// translate answers these no-argument names with fixed N1QL calls before it checks any
		// arguments, so arguments supplied with them are ignored.
		functionsByName.put("GETDATE", new FunctionDescriptor("GETDATE", 93, 0, 0));
		functionsByName.put("CURRENT_TIMESTAMP", new FunctionDescriptor("CURRENT_TIMESTAMP", 93, 0, 0));
		functionsByName.put("CURRENT_DATE", new FunctionDescriptor("CURRENT_DATE", 91, 0, 0));
		functionsByName.put("SYSDATETIME", new FunctionDescriptor("SYSDATETIME", 93, 0, 0));
		functionsByName.put("GETUTCDATE", new FunctionDescriptor("GETUTCDATE", 93, 0, 0));
		functionsByName.put("SYSUTCDATETIME", new FunctionDescriptor("SYSUTCDATETIME", 93, 0, 0));
		// No branch in translate names these functions directly. They are caught by the branch
		// that asks datePartName whether the function name is itself a date part, and they become
		// DATE_PART_STR calls.
		functionsByName.put("YEAR", new FunctionDescriptor("YEAR", 4, 1, 1));
		functionsByName.put("DAY", new FunctionDescriptor("DAY", 4, 1, 1));
		functionsByName.put("MONTH", new FunctionDescriptor("MONTH", 4, 1, 1));
		functionsByName.put("DAYOFMONTH", new FunctionDescriptor("DAYOFMONTH", 4, 1, 1));
		functionsByName.put("DAYOFWEEK", new FunctionDescriptor("DAYOFWEEK", 4, 1, 1));
		functionsByName.put("DAYOFYEAR", new FunctionDescriptor("DAYOFYEAR", 4, 1, 1));
		functionsByName.put("HOUR", new FunctionDescriptor("HOUR", 4, 1, 1));
		functionsByName.put("MINUTE", new FunctionDescriptor("MINUTE", 4, 1, 1));
		functionsByName.put("SECOND", new FunctionDescriptor("SECOND", 4, 1, 1));
		functionsByName.put("LEFT", new FunctionDescriptor("LEFT", 12, 2, 2));
		functionsByName.put("RIGHT", new FunctionDescriptor("RIGHT", 12, 2, 2));
		functionsByName.put("SQUARE", new FunctionDescriptor("SQUARE", 8, 1, 1).withNumericArgs());
		functionsByName.put("CHAR_LENGTH", new FunctionDescriptor("CHAR_LENGTH", 4, 1, 1));
		functionsByName.put("LEN", new FunctionDescriptor("LEN", 4, 1, 1));
		functionsByName.put("SPACE", new FunctionDescriptor("SPACE", 12, 1, 1));
		functionsByName.put("CONCAT", new FunctionDescriptor("CONCAT", 12, 1, -1));
		functionsByName.put("LOG10", new FunctionDescriptor("LOG10", 8, 1, 1));
		functionsByName.put("LOG", new FunctionDescriptor("LOG", 8, 1, 1));
		functionsByName.put("NEGATE", new FunctionDescriptor("NEGATE", 8, 1, 1));
		functionsByName.put("MOD", new FunctionDescriptor("MOD", 4, 2, 2));
		functionsByName.put("LOCATE", new FunctionDescriptor("LOCATE", 4, 2, 3));
		functionsByName.put("CHARINDEX", new FunctionDescriptor("CHARINDEX", 4, 2, 3));
		functionsByName.put("SUBSTRING", new FunctionDescriptor("SUBSTRING", 12, 2, 3));
		functionsByName.put("ISDATE", new FunctionDescriptor("ISDATE", 16, 1, 1));
		// EXPR has a dedicated branch. CASE has no branch and is not marked numeric, so translate
		// returns an empty string for it.
		functionsByName.put("EXPR", new FunctionDescriptor("EXPR", -99, 3, 3));
		functionsByName.put("CASE", new FunctionDescriptor("CASE", -99, 3, -1));
	}

	/**
	 * Shared by every branch of translate. It renders argument expressions to text, and sqlTypeOf
	 * reports their SQL types.
	 */
	private CouchbaseQueryTranslator queryTranslator;

	/**
	 * The translator is stored as given; translate and the append helpers call it for every
	 * argument they render.
	 */
	public N1qlFunctionTranslator(CouchbaseQueryTranslator queryTranslator) {
		this.queryTranslator = queryTranslator;
	}

	/* Wraps the rendered expression in TOSTRING() so that the server
	 * always receives a string, whatever the column's actual type is.
	 */
	private void appendToString(StringBuilder sb, Expression e) throws Exception {
		// renderExpression is called afresh on every use. A rewrite that needs the same argument
		// twice, such as SQUARE, therefore gets two copies of its rendered text.
		sb.append("TOSTRING(").append(this.queryTranslator.renderExpression(e)).append(")");
	}

	/* Wraps the rendered expression in TONUMBER().
	 * See appendToString() for more information.
	 */
	private void appendToNumber(StringBuilder sb, Expression e) throws Exception {
		// Used wherever the N1QL form needs a numeric operand, so a string column holding digits
		// still takes part in arithmetic.
		sb.append("TONUMBER(").append(this.queryTranslator.renderExpression(e)).append(")");
	}

    /**
     * Returns N1QL text for one function call, or an empty string when the name has no
     * translation. Throws when a recognised function has the wrong number of arguments or an
     * unusable date part. Branches are tried in order, so an earlier match wins. For example,
     * ROUND takes the dedicated branch and never reaches the generic numeric one.
     */
    public String translate(FunctionCall functionCall) throws Exception {

		// Every name comparison below uses this lower-case form, so SQL callers may write function
		// names in any case.
		String functionName = functionCall.getName().toLowerCase();
        ExpressionList args = functionCall.getArguments();

		// May be null for names absent from the table. It is only consulted in the generic numeric
		// branch, and that branch checks for null first.
		FunctionDescriptor function = N1qlFunctionTranslator.functionsByName.get(functionName.toUpperCase());

        /* Pre-translate any functions that we cannot handle generically, starting with no-parameter
         * functions that are commonly used in the MSSQL dialect.
         */
        if( functionName.equals("getdate") ) {
			return "NOW_STR()";
		} else if( functionName.equals("sysdatetime") ) {
			return "NOW_STR()";
		} else if( functionName.equals("getutcdate") ) {
			return "NOW_UTC()";
		} else if( functionName.equals("sysutcdatetime") ) {
			return "NOW_UTC()";
		} else if( functionName.equals("current_date") ) {
			// CURRENT_DATE produces the same NOW_STR() text as GETDATE, and CURRENT_TIMESTAMP
			// produces NOW_UTC() like the UTC names.
			return "NOW_STR()";
		} else if( functionName.equals("current_timestamp") ) {
			return "NOW_UTC()";
		}

		// Each branch below appends its whole result here. A branch that throws leaves its partial
		// text behind, but that text is never returned.
		StringBuilder buffer = new StringBuilder();
		
		// NOTE: For the following cases, "functionName" is IN LOWER CASE.

        if( functionName.equals( "sum" ) || functionName.equals( "avg" ) ) {
			// SUM and AVG must take exactly one argument, which may itself be a DISTINCT wrapper,
			// so the check comes before the unwrapping.
			if( args.size() != 1 ) {
				throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
						.category( ErrorCategory.DATA_SOURCE )
						.code( 0x60004 )
						.message( functionName.toUpperCase() + " function requires 1 parameter" )
						.build() );
            }

			buffer.append(functionName.toUpperCase()).append("(");		
			Expression arg0 = (Expression)args.get(0);
			// A DISTINCT modifier reaches this code as a nested call named "distinct". For
			// SUM(DISTINCT x) the output is SUM(DISTINCT TONUMBER(x)), taking the inner call's
			// first argument as the real operand.
			if( arg0 instanceof FunctionCall && StringUtil.equalsIgnoreCase("distinct", ((FunctionCall)arg0).getName())) {
				buffer.append("DISTINCT ");
				arg0 = ((FunctionCall)arg0).getArguments().get(0);
			}
			// Coercing the operand means string-typed values still aggregate as numbers.
			appendToNumber(buffer, arg0);
			buffer.append(")");
		
		} else if( functionName.equals( "expr" ) ) {
	
			if( args.size() != 3 ) {
				throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
						.category( ErrorCategory.DATA_SOURCE )
						.code( 0x60004 )
						.message( "EXPR function requires 3 parameters" )
						.build() );
			}
	
			// EXPR takes an operator followed by two operands. For EXPR('+', a, b) the result is
			// (TONUMBER(a) + TONUMBER(b)).
			Value opLiteral = ((Expression)args.get(0)).getValue();
			if( !((Expression)args.get(0)).hasValue() || opLiteral.getType() != ValueType.STRING ) {
    	        throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
						.category( ErrorCategory.DATA_SOURCE )
						.code( 0x60004 )
						.message( "EXPR op must be a non-null string constant" ).build() );
			}

			// Surrounding blanks are removed before the whitelist check, so ' + ' is accepted and
			// written as "+".
			String op = opLiteral.asString("").trim();
			// Anything not in EXPR_OPERATORS is rejected here, which keeps free text out of the
			// generated expression.
			if( !EXPR_OPERATORS.contains(op) ) {
				throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
						.category( ErrorCategory.DATA_SOURCE )
						.code( 0x60004 )
						.message( "EXPR op is not a supported operator" ).build() );
			}
			boolean isNumeric = !op.equals("||");	// math ops are numeric, || is concatenation
			// The pattern matches exactly the comparison operators in the whitelist. A comparison
			// falls back to string form only when both operands are reported as VARCHAR. For
			// example, EXPR('<', a, b) with two VARCHAR columns yields (TOSTRING(a) <
			// TOSTRING(b)), while a VARCHAR compared with a number is compared numerically.
			if( op.matches("[=!<>]+") && this.queryTranslator.sqlTypeOf((Expression)args.get(1)) == Types.VARCHAR
					&& this.queryTranslator.sqlTypeOf((Expression)args.get(2)) == Types.VARCHAR ) {
				isNumeric = false;	// two strings compare as strings
			}
			// The whole expression is parenthesised so the operator keeps its grouping when the
			// result is embedded in a larger expression.
			buffer.append( "(" );

			if( isNumeric ) {
				appendToNumber( buffer, (Expression)args.get(1) );
			} else {
				appendToString( buffer, (Expression)args.get(1) );
			}	

			buffer.append(" ").append(op).append(" ");

			if( isNumeric ) {
				appendToNumber( buffer, (Expression)args.get(2) );
			} else {
				appendToString( buffer, (Expression)args.get(2) );
			}	

			buffer.append(")");
		
		} else if( functionName.equals( "mod" ) ) {
			// For MOD(a, b) the output is (TONUMBER(a) % TONUMBER(b)), which uses N1QL's modulo
			// operator instead of a function call.
			if( args.size() != 2 ) {
				throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
						.category( ErrorCategory.DATA_SOURCE )
						.code( 0x60004 )
						.message( "MOD function requires 2 parameters" )
						.build() );
			}
			buffer.append( "(" );
			appendToNumber( buffer, (Expression)args.get(0) );
			buffer.append( " % " );
			appendToNumber( buffer, (Expression)args.get(1) );
			buffer.append( ")" );
		
		} else if( functionName.equals( "negate" ) ) {
			if( args.size() != 1 ) {
				throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
						.category( ErrorCategory.DATA_SOURCE )
						.code( 0x60004 )
						.message( "NEGATE function requires 1 parameter" )
						.build() );
			}

			// The minus sign sits directly before the TONUMBER call, so NEGATE(x) becomes
			// -TONUMBER(x) with no extra parentheses needed.
			buffer.append( "-" );
			appendToNumber( buffer, (Expression)args.get(0) );
		
		} else if( functionName.equals( "log10" ) ) {
			if( args.size() != 1 ) {
				throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
						.category( ErrorCategory.DATA_SOURCE )
						.code( 0x60004 )
						.message( "LOG10 function requires 1 parameter" )
						.build() );
			}

			// N1QL's LOG is the base-10 logarithm, so LOG10 maps onto it.
			buffer.append( "LOG(" );
			appendToNumber( buffer, (Expression)args.get(0) );
			buffer.append( ")" );
		
		} else if( functionName.equals( "log" ) ) {
			if( args.size() != 1 ) {
				throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
						.category( ErrorCategory.DATA_SOURCE )
						.code( 0x60004 )
						.message( "LOG function requires 1 parameter" )
						.build() );
			}

			// SQL LOG means the natural logarithm here, which N1QL spells LN. Swapping this branch
			// with the LOG10 one would change results.
			buffer.append( "LN(" );
			appendToNumber( buffer, (Expression)args.get(0) );
			buffer.append( ")" );
		
		} else if( functionName.equals( "round" ) ) {
			// With one argument the N1QL ROUND is used directly, rounding to a whole number.
			if( args.size() == 1 ) {
				buffer.append( "ROUND(" );
				appendToNumber( buffer, (Expression)args.get(0) );
				buffer.append( ")" );
			
			} else if( args.size() == 2 ) {
				// The two-argument form scales by a power of ten, rounds, then scales back. For
				// ROUND(3.14159, 2): 3.14159 * POWER(10,2) = 314.159, ROUND gives 314, and 314 /
				// 100 = 3.14. The digits argument is rendered once and its text appears twice.
				String base = "POWER(10,TONUMBER(" +
						this.queryTranslator.renderExpression( (Expression)args.get(1) ) + "))";
				buffer.append( "(ROUND(" );
				appendToNumber( buffer, (Expression)args.get(0) );
				buffer.append( "*" ).append( base ).append( ")/" ).append( base ).append( ")" );

			} else {
				throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
						.category( ErrorCategory.DATA_SOURCE )
						.code( 0x60004 )
						.message( "ROUND function requires 1 or 2 parameters" )
						.build() );
			}
		
		} else if( functionName.equals( "ceiling" ) ) {
            if( args.size() != 1 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "CEILING function requires 1 parameter ")
                        .build() );
            }

            // CEILING is renamed to N1QL's CEIL with the operand coerced to a number.
            buffer.append( "CEIL(" );
            appendToNumber( buffer, (Expression)args.get(0) );
            buffer.append( ")" );

        } else if( functionName.equals( "cot" ) ) {
            if( args.size() != 1 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "COT function requires 1 parameter ")
                        .build() );
            }

            // There is no cotangent call in the output; it is built as the reciprocal of tan. An
            // operand whose tangent is 0 divides by zero on the server.
            buffer.append( "(1/tan(" );
            appendToNumber( buffer, (Expression)args.get(0) );
            buffer.append( "))" );

        } else if( functionName.equals( "square" ) ) {
            if( args.size() != 1 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "SQUARE function requires 1 parameter ")
                        .build() );
            }

            // The operand is rendered twice and multiplied by itself, so any expression with side
            // effects or high cost is evaluated twice.
            buffer.append( "(" );
            appendToNumber( buffer, (Expression)args.get(0) );
            buffer.append( "*" );
            appendToNumber( buffer, (Expression)args.get(0) );
            buffer.append( ")" );

        } else if( functionName.equals( "left" ) ) {
            if( args.size() != 2 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "LEFT function requires 2 parameters" )
                        .build() );
            }

            // N1QL SUBSTR counts positions from 0, so LEFT(s, n) becomes
            // SUBSTR(TOSTRING(s),0,TONUMBER(n)). For example, LEFT('abcdef', 3) gives 'abc'.
            buffer.append( "SUBSTR(" );
            appendToString( buffer, (Expression)args.get(0) );
            buffer.append( ",0," );
            appendToNumber( buffer, (Expression)args.get(1) );
            buffer.append( ")" );

        } else if( functionName.equals( "right" ) ) {
            if( args.size() != 2 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "RIGHT function requires 2 parameters" )
                        .build() );
            }

			// Both pieces are built as text first because each is used more than once in the CASE
			// below.
			String length = "TONUMBER(" + this.queryTranslator.renderExpression( (Expression)args.get(1) ) + ")";
			String text = "TOSTRING(" + this.queryTranslator.renderExpression( (Expression)args.get(0) ) + ")";

            // A negative SUBSTR position counts back from the end, so RIGHT('abcdef', 2) becomes
            // SUBSTR(..., -2) = 'ef'. When n is at least the length, the whole string is returned
            // instead of taking a negative start before the beginning.
            buffer.append( "(CASE WHEN LENGTH(" );
            buffer.append( text ).append( ") <= " ).append( length );
            buffer.append( " THEN " ).append( text ).append( " ELSE SUBSTR(" );
            buffer.append( text ).append( ",-1*" ).append( length ).append( ") END)" );

        } else if( functionName.equals( "concat" ) ) {
            // Every argument is coerced to a string so that numbers concatenate rather than fail.
            // With no arguments the output is simply CONCAT().
            buffer.append( "CONCAT(" );

			for( int i=0; i< args.size(); ++i ) {
 				if( i > 0 ) buffer.append( "," );
                appendToString( buffer, (Expression)args.get(i) );
            }

            buffer.append( ")" );

        } else if( functionName.equals( "char_length" ) || functionName.equals( "len" ) ) {
            if( args.size() != 1 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "CHAR_LENGTH / LEN function requires 1 parameter" )
                        .build() );
            }

            // CHAR_LENGTH and LEN both map to LENGTH of the string form, so a number such as 123
            // reports 3.
            buffer.append( "LENGTH(" );
            appendToString( buffer, (Expression)args.get(0) );
            buffer.append( ")" );

        } else if( functionName.equals( "space" ) ) {
            if( args.size() != 1 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "SPACE function requires 1 parameter" )
                        .build() );
            }

            // SPACE(n) becomes a string of n blanks built with REPEAT.
            buffer.append( "REPEAT(' '," );
            appendToNumber( buffer, (Expression)args.get(0) );
            buffer.append( ")" );

        } else if( functionName.equals( "locate" ) || functionName.equals( "charindex" ) ) {
            // LOCATE and CHARINDEX share their arguments (target, source[, start]) but differ in
            // the base of their results. LOCATE answers 1-based with 0 for not found. CHARINDEX
            // keeps N1QL's 0-based index with -1 for not found.
            boolean is_locate = functionName.equals( "locate" );
			String not_found = is_locate ? "0" : "-1";

            // POSITION takes the string to search first, so the source (second argument) is
            // rendered before the target (first argument).
            if( args.size() == 2 ) {
                buffer.append( "(POSITION(" );
                appendToString( buffer, (Expression)args.get(1) );
                buffer.append( "," );
                appendToString( buffer, (Expression)args.get(0) );

                // Adding 1 converts POSITION's 0-based index to 1-based, and it also turns the
                // not-found value -1 into 0. For example, LOCATE('c','abc') gives 2+1 = 3.
                if( is_locate ) {
                    buffer.append( ")+1)" );
                } else {
                    buffer.append( "))" );
                }
            } else if( args.size() == 3 ) {
                // Rendered once into text, because each piece is repeated several times in the
                // CASE below.
                String target = "TOSTRING(" + this.queryTranslator.renderExpression( (Expression)args.get(0) ) + ")";
                String source = "TOSTRING(" + this.queryTranslator.renderExpression( (Expression)args.get(1) ) + ")";
                String start = "TONUMBER(" + this.queryTranslator.renderExpression( (Expression)args.get(2) ) + ")";
				
                StringBuilder sql = new StringBuilder();
                // LOCATE's start is 1-based, so the search begins at start-1 in 0-based terms.
                // CHARINDEX's start is used as given.
                sql.append( "POSITION(SUBSTR(" );
                sql.append( source ).append( "," ).append( start );
				if( is_locate ) {
					sql.append( "-1),");
                } else {
					sql.append( ")," );
                }
				sql.append( target ).append( ")" );
                String positionSql = sql.toString();

                // A start beyond the source length yields not_found. Otherwise a hit inside the
                // tail is shifted back by start. For LOCATE('b','abcb',3): SUBSTR('abcb',2) =
                // 'cb', POSITION gives 1, and 1+3 = 4. CHARINDEX with the same arguments searches
                // SUBSTR('abcb',3) = 'b', gets 0, and returns 3.
                buffer.append( "(CASE WHEN " );
                buffer.append( start ).append( " > LENGTH(" ).append( source ).append( ") THEN " ).append( not_found ).append( " WHEN " );
                buffer.append( positionSql ).append( " = -1 THEN " ).append( not_found ).append( " ELSE " );
                buffer.append( positionSql ).append( "+" ).append( start ).append( " END)" );

            } else {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "LOCATE / CHARINDEX function requires 2 or 3 parameters" )
                        .build() );
            }

        } else if( functionName.equals( "startswith" ) ) {
            if( args.size() != 2 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "STARTSWITH function requires 2 parameters" )
                        .build() );
            }

            // POSITION reports the first occurrence, so the prefix matches exactly when that first
            // index is 0. For STARTSWITH('hello','he') the index is 0 and the result is true.
            buffer.append( "(POSITION(" );
            appendToString( buffer, (Expression)args.get(0) );
            buffer.append( "," );
            appendToString( buffer, (Expression)args.get(1) );
            buffer.append( ") = 0)" );

        } else if( functionName.equals( "endswith" ) ) {
            if( args.size() != 2 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "ENDSWITH function requires 2 parameters" )
                        .build() );
            }

            // Reversing both strings turns a suffix test into a prefix test. For
            // ENDSWITH('hello','lo'), POSITION('olleh','ol') = 0, so the result is true.
            buffer.append( "(POSITION(REVERSE(" );
            appendToString( buffer, (Expression)args.get(0) );
            buffer.append( "),REVERSE(" );
            appendToString( buffer, (Expression)args.get(1) );
            buffer.append( ")) = 0)" );

        } else if( functionName.equals( "substring" ) ) {
			// Both pieces are rendered before the argument count is checked, so this branch reads
			// the first two arguments up front. They are reused several times in the CASE text.
			String source = "TOSTRING(" + this.queryTranslator.renderExpression( (Expression)args.get(0) ) + ")";
			String start  = "TONUMBER(" + this.queryTranslator.renderExpression( (Expression)args.get(1) ) + ")";
            
			if( args.size() == 2 ) {
                buffer.append( "(CASE WHEN " );
				// The SQL start is 1-based, so SUBSTR receives start-1. A start past the end
				// yields an empty string rather than a SUBSTR call.
				buffer.append( start ).append( " > LENGTH(" ).append( source ).append( ") THEN '' ELSE SUBSTR(" );
				buffer.append( source ).append( "," ).append( start ).append( "-1) END)" );

            } else if( args.size() == 3 ) {
                buffer.append( "(CASE WHEN " );
				buffer.append( start ).append( " > LENGTH(" ).append( source ).append( ") THEN '' ELSE SUBSTR(" );
				// The optional third argument is the length. For SUBSTRING('abcdef',2,3) the
				// output is SUBSTR(...,1,3), which gives 'bcd'.
				buffer.append( source ).append( "," ).append( start ).append( "-1," );
                appendToNumber( buffer, (Expression)args.get(2) );
                buffer.append( ") END)" );

            } else {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "SUBSTRING function requires 2 or 3 parameters" )
                        .build() );
            }

        } else if( functionName.equals( "position" ) ) {
            if( args.size() != 2 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "POSITION function requires 2 parameters" )
                        .build() );
            }

            // The result is POSITION's raw answer, a 0-based index or -1, with no shift to
            // 1-based.
            buffer.append( "POSITION(" );
			appendToString( buffer, (Expression)args.get( 1 ) );	// Note: Params flipped here
			buffer.append( ", " );
            appendToString( buffer, (Expression)args.get( 0 ) );
            buffer.append( ")" );

        } else if( functionName.equals( "trim" ) ) {
            // A single-argument TRIM gets the same empty string as an unknown function.
            if( args.size() == 1 ) return "";

            if( args.size() == 3 || args.size() == 2 ) {
                // The first argument names the trim side. Its text is lower-cased, so LEADING,
                // leading and Leading all pick LTRIM. Any word other than leading or trailing,
                // including both, picks plain TRIM.
                String whichTrim = ((Expression)args.get(0)).getValue().asString("both").toLowerCase();
                
                if( whichTrim.equals("leading") ) {
                    buffer.append( "LTRIM(" );
                } else if( whichTrim.equals("trailing") ) {
                    buffer.append( "RTRIM(" );			
                } else {
                    buffer.append( "TRIM(" );
                }

				// Both indices start at -1. The string index is always reassigned because only two
				// or three arguments reach this point. The character index stays -1 when no
				// character set is given.
				int strIdx = -1, charIdx = -1;

				if( args.size() == 3 ) {
					strIdx = 2;	// trimHow, charSpec, strSpec

					// A null second slot in the three-argument form means no character set was
					// supplied, so only the string is passed to N1QL.
					if( args.get( 1 ) != null ) {
						charIdx = 1;
					}
				} else if( args.size() == 2 ) {
					strIdx = 1;	// trimHow, strSpec
				}

				// The string comes first and the optional character set second, the reverse of the
				// SQL-92 argument order.
				appendToString( buffer, (Expression)args.get( strIdx ) );

				if( charIdx != -1 ) {
					buffer.append( ", " );
                    appendToString( buffer, (Expression)args.get( charIdx ) );
				}

				buffer.append( ")" );
            } else {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "SQL-92 TRIM function requires 2 or 3 parameters" )
                        .build() );
            }

        // Date functions
        } else if( functionName.equals( "datepart" ) || functionName.equals( "extract" ) ) {
            if( args.size() != 2 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "DATEPART function requires 2 parameters" )
                        .build() );
            }

            // The part must be written as a bare word. datePartArgument rejects other expression
            // kinds, and datePartName returns null for words it does not know. needAmount is false
            // so weekday and dayofyear keep their own N1QL parts.
            String part = datePartArgument((Expression)args.get(0));			
            String n1qlPart = datePartName( part, false );
            if( n1qlPart == null ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "DATEPART does not accept part " + part )
                        .build() );
            }

            // The date expression is passed as rendered, without TOSTRING, and DATE_PART_STR
            // parses it as a date string.
            buffer.append( "DATE_PART_STR(" );
			buffer.append( this.queryTranslator.renderExpression( (Expression)args.get(1) ) );
			buffer.append( "," );
            buffer.append( "'" ).append( n1qlPart ).append( "')" );

            // shift day_of_week to a 1-based range
            if( n1qlPart.equals("day_of_week") ) {
                buffer.append( "+1" );
            }

        } else if( functionName.equals( "dateadd" ) ) {
            if( args.size() != 3 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "DATEADD function requires 3 parameters" )
                        .build() );
            }

            // needAmount is true because an amount is added in a unit, so weekday, dw, dayofyear,
            // y and dy all become 'day'.
            String part = datePartArgument((Expression)args.get(0));
            String n1qlPart = datePartName( part, true );

            if( n1qlPart == null ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "Unknown date part: " + part )
                        .build() );
            }

            boolean needMillis;

            // Time-of-day units always go through milliseconds. Other units use the string
            // function only when the date argument is typed DATE, and every other type, including
            // unknown ones, falls back to the millisecond path.
            if( n1qlPart.equals("hour") || n1qlPart.equals("minute") ||
                n1qlPart.equals("second") || n1qlPart.equals("millisecond") ) {
                needMillis = true;
            } else {
                int sqlType = this.queryTranslator.sqlTypeOf( (Expression)args.get(2) );
				
                if( sqlType == Types.DATE ) {
					needMillis = false;
				} else {
					needMillis = true;
				}
            }

            if( needMillis ) {
                // MILLIS_TO_STR(DATE_ADD_MILLIS(STR_TO_MILLIS(TIMESTAMP),3,"month")
                buffer.append( "MILLIS_TO_STR(DATE_ADD_MILLIS(STR_TO_MILLIS(" );
				// The date (third argument) is converted to milliseconds, shifted by the amount
				// (second argument), and turned back into a string. For example, DATEADD(hh, 2, t)
				// becomes MILLIS_TO_STR(DATE_ADD_MILLIS(STR_TO_MILLIS(t),TONUMBER(2),'hour')).
				buffer.append( this.queryTranslator.renderExpression( (Expression)args.get(2) ) );
                buffer.append( ")," );
                appendToNumber( buffer, (Expression)args.get(1) );
                buffer.append( ",'" ).append( n1qlPart ).append( "'))" );
            	
            } else {
                // Reached only for day-or-larger units on a DATE-typed value, where DATE_ADD_STR
                // keeps the date string's own format.
                buffer.append( "DATE_ADD_STR(" );
				buffer.append( this.queryTranslator.renderExpression( (Expression)args.get(2) ) );
                buffer.append( "," );
                appendToNumber( buffer, (Expression)args.get(1) );
                buffer.append( ",'" ).append( n1qlPart ).append( "')" );	
            }

        } else if( functionName.equals( "datediff" ) ) {
            if( args.size() != 3 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "DATEDIFF function requires 3 parameters" )
                        .build() );
            }

            // DATEDIFF(part, start, end) passes end first and start second. DATE_DIFF_MILLIS
            // therefore receives the later date first, and the two date arguments are rendered in
            // reverse order.
            buffer.append( "DATE_DIFF_MILLIS(STR_TO_MILLIS(" );
			buffer.append( this.queryTranslator.renderExpression( ((Expression)args.get(2)) ) );
            buffer.append( "),STR_TO_MILLIS(" );
			buffer.append( this.queryTranslator.renderExpression( ((Expression)args.get(1)) ) );
            buffer.append( ")," );

            // The part is checked only after both dates have been written. If it is unknown, the
            // exception discards the partly built buffer.
            String part = datePartArgument((Expression)args.get(0));
            String n1qlPart = datePartName( part, true );
            if( n1qlPart == null ) {
                throw unknownDatePart( part );
            }
            buffer.append( "'" ).append( n1qlPart ).append( "')" );

        } else if( functionName.equals( "datename" ) ) {
            if( args.size() != 2 && args.size() != 3 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "DATENAME function requires 2 or 3 parameters" )
                        .build() );
            }

            // A third argument is allowed but ignored. needAmount is false here, so dw and
            // dayofweek map to day_of_week and produce weekday names.
            String part = datePartArgument((Expression)args.get(0));
            String n1qlPart = datePartName( part, false );
            if( n1qlPart == null ) {
                throw unknownDatePart( part );
            }

            if( StringUtil.equalsIgnoreCase(n1qlPart, "day_of_week") ) {
                // The list is indexed directly by DATE_PART_STR's day_of_week value, so Sunday
                // must stay at index 0. The same part gets +1 in DATEPART to make it 1-based,
                // which shows that the raw value is 0-based.
                buffer.append( "['Sunday'," );
                buffer.append( " 'Monday'," );
                buffer.append( " 'Tuesday'," );
                buffer.append( " 'Wednesday'," );
                buffer.append( " 'Thursday'," );
                buffer.append( " 'Friday'," );
                buffer.append( " 'Saturday'][DATE_PART_STR(" );
				buffer.append(this.queryTranslator.renderExpression( ((Expression)args.get(1)))).append(", 'day_of_week')]");
            
            } else if( StringUtil.equalsIgnoreCase(n1qlPart, "month") ) {
                // Months come back as 1 to 12, so the index subtracts 1. For example, month 3
                // selects 'March'.
                buffer.append( "['January'," );
                buffer.append( " 'February'," );
                buffer.append( " 'March'," );
                buffer.append( " 'April'," );
                buffer.append( " 'May'," );
                buffer.append( " 'June'," );
                buffer.append( " 'July'," );
                buffer.append( " 'August'," );
                buffer.append( " 'September'," );
                buffer.append( " 'October'," );
                buffer.append( " 'November'," );
                buffer.append( " 'December'][DATE_PART_STR(" );
				buffer.append(this.queryTranslator.renderExpression( ((Expression)args.get(1)) )).append(", 'month') - 1]");

            } else {
 				// Parts without names, such as year or day, return their number as a string.
 				// DATENAME(yy, d) therefore yields '2000'-style text, not an integer.
 				buffer.append( "TOSTRING(DATE_PART_STR(" );
				buffer.append( this.queryTranslator.renderExpression( ((Expression)args.get(1))) );
                buffer.append( ",'" ).append( n1qlPart ).append( "'))");
            }

        } else if( functionName.equals( "date_trunc2" ) ) {
            if( args.size() != 2 && args.size() != 3 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "DATE_TRUNC2 function requires 2 or 3 parameters" )
                        .build() );
            }

            // needAmount is true, so truncating to weekday or dayofyear truncates to the day. The
            // optional third argument is accepted but not used.
            String part = datePartArgument((Expression)args.get(0));
            String n1qlPart = datePartName( part, true );
            if( n1qlPart == null ) {
                throw unknownDatePart( part );
            }

            buffer.append( "DATE_TRUNC_STR(" );
			buffer.append( this.queryTranslator.renderExpression( ((Expression)args.get(1)) ) );
            buffer.append( "," );
            buffer.append( "'" ).append( n1qlPart ).append( "')" );

        } else if( functionName.equals( "isdate" ) ) {
            if( args.size() != 1 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( "ISDATE function requires 1 parameter" )
                        .build() );
            }

            // STR_TO_MILLIS yields no value for text it cannot parse as a date, so the IS NOT NULL
            // test turns parse success into a boolean.
            buffer.append( "(STR_TO_MILLIS(" );
			buffer.append( this.queryTranslator.renderExpression( ((Expression)args.get(0)) ) );
            buffer.append( ") IS NOT NULL)" );

			// all of the "date type" functions are recognized here.

       } else if( datePartName( functionName, false ) != null ) {
            // Reached when the function name is itself a date-part word, such as YEAR, MONTH, HOUR
            // or DAYOFWEEK. Short words such as "d" or "mm" used as function names also land here.
            // needAmount is false, so DAYOFWEEK(x) becomes DATE_PART_STR(x,'day_of_week')+1.
            String n1qlPart = datePartName( functionName, false );

            if( args.size() != 1 ) {
                throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004 )
                        .message( functionName + " function requires 1 parameter" )
                        .build() );
            }

            // The single argument is the date, rendered without coercion, as in DATEPART.
            buffer.append( "DATE_PART_STR(" );
        	buffer.append( this.queryTranslator.renderExpression( (Expression)args.get(0) ) );
            buffer.append( ",'" ).append( n1qlPart ).append( "')" );

            // shift day_of_week to a 1-based range
            if( n1qlPart.equals("day_of_week") ) {
                buffer.append( "+1" );
            }

		} else if( function != null && function.numeric ) {
			// Generic path for table entries marked numeric that no branch above claimed. For
			// example, SQRT(x) becomes SQRT(TONUMBER(x)). The argument count is not checked here,
			// so RANDOM() with no arguments is emitted as RANDOM().
			buffer.append(functionName.toUpperCase());
			buffer.append("(");
			for(int i=0; i<args.size(); ++i) {
				if( i > 0 ) buffer.append(", ");
				appendToNumber(buffer, (Expression)args.get(i));
			}
			buffer.append(")");
		}
		else {
			// This is the only branch that reaches here without appending, so the buffer is
			// already empty and the method returns "".
			buffer.setLength(0);	// treat like unknown
		}

		return buffer.toString();	// will be empty for unknown functions
	}

	/**
	 * Maps a lower-case SQL Server style date-part word or abbreviation to its N1QL part name, or
	 * returns null when the word is unknown. Comparisons are case-sensitive, so callers must
	 * lower-case first. For example, "yyyy" gives "year" and "mi" gives "minute".
	 */
	private String datePartName(String part, boolean needAmount) {

		if( part.equals( "millennium" ) ) {
			return "millennium";
		} else if( part.equals( "century" ) ) {
			return "century";
		} else if( part.equals( "decade" ) ) {
			return "decade";
		} else if( part.equals( "year" ) ) {
			return "year";
		} else if( part.equals( "yy" ) ) {
			return "year";
		} else if( part.equals( "yyyy" ) ) {
			return "year";
		} else if( part.equals( "quarter" ) ) {
			return "quarter";
		} else if( part.equals( "q" ) ) {
			return "quarter";
		} else if( part.equals( "qq" ) ) {
			return "quarter";
		} else if( part.equals( "month" ) ) {
			return "month";
		} else if( part.equals( "m" ) ) {
			return "month";
		} else if( part.equals( "mm" ) ) {
			return "month";
		} else if( part.equals( "dayofyear" ) ) {
			// With needAmount true, day-of-year and weekday parts collapse to "day". Adding,
			// diffing or truncating needs a unit, and these parts only make sense as positions
			// within a year or week.
			return needAmount ? "day" : "day_of_year";
		} else if( part.equals( "y" ) ) {
			return needAmount ? "day" : "day_of_year";
		} else if( part.equals( "dy" ) ) {
			return needAmount ? "day" : "day_of_year";
		} else if( part.equals( "dayofweek" ) ) {
			return needAmount ? "day" : "day_of_week";
		} else if( part.equals( "day" ) ) {
			return "day";
		} else if( part.equals( "d" ) ) {
			return "day";
		} else if( part.equals( "dd" ) ) {
			return "day";
		} else if( part.equals( "dayofmonth" ) ) {
			// DAYOFMONTH is a plain day of the month, so it maps to "day" in both modes.
			return "day";
		} else if( part.equals( "week" ) ) {
			return "week";
		} else if( part.equals( "wk" ) ) {
			return "week";
		} else if( part.equals( "ww" ) ) {
			return "week";
		} else if( part.equals( "weekday" ) ) {
			return needAmount ? "day" : "day_of_week";
		} else if( part.equals( "dw" ) ) {
			return needAmount ? "day" : "day_of_week";
		} else if( part.equals( "hour" ) ) {
			return "hour";
		} else if( part.equals( "hh" ) ) {
			return "hour";
		} else if( part.equals( "minute" ) ) {
			return "minute";
		} else if( part.equals( "n" ) ) {
			return "minute";
		} else if( part.equals( "mi" ) ) {
			return "minute";
		} else if( part.equals( "second" ) ) {
			return "second";
		} else if( part.equals( "s" ) ) {
			return "second";
		} else if( part.equals( "ss" ) ) {
			return "second";
		} else if( part.equals( "millisecond" ) ) {
			return "millisecond";
		} else if( part.equals( "ms" ) ) {
			return "millisecond";
		} else if( part.equals( "tzoffset" ) ) {
			// Both spellings of the timezone offset map to N1QL's timezone part.
			return "timezone";
		} else if( part.equals( "tz" ) ) {
			return "timezone";
		}

		// A null return is the only signal of an unknown part. translate checks for it before
		// appending the part name, and the function-name branch relies on it to fall through.
		return null;
	}

	/**
	 * Builds the exception without throwing it. Callers write `throw unknownDatePart(part)` so the
	 * compiler sees that the branch ends.
	 */
	private PrefixedException unknownDatePart(String part) {
		return ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
				.category( ErrorCategory.DATA_SOURCE )
				.code( 0x60004 )
				.message( "Unknown date part: " + part )
				.build() );
	}

	/**
	 * Returns the lower-cased word naming a date part, such as "MM" giving "mm". The part arrives
	 * as a bare word, which the parser may represent as an identifier, a column expression or a
	 * parameter reference.
	 */
	private String datePartArgument(Expression e) throws PrefixedException {
	    String text = null;

		// Each accepted kind supplies the word through its own accessor. Any other kind of
		// expression is refused with an error.
		if( e instanceof Identifier ) {
			text = ((Identifier)e).getName();
		} else if ( e instanceof ColumnExpression ) {
			text = ((ColumnExpression)e).getStringValue();
		
		} else if( e instanceof ParameterRef ) {
			text = ((ParameterRef)e).getName();
		} else {
    	    throw ErrorWrapper.create( new ErrorDetails.ErrorDetailsBuilder()
                        .category( ErrorCategory.DATA_SOURCE )
                        .code( 0x60004)
                        .message( "Unable to convert date function: Cannot extract date part from argument" )
                        .build() );
		}

		// Lower-casing here is what lets datePartName compare with plain equals.
		return text.toLowerCase();
	}

}

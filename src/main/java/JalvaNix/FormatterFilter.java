package JalvaNix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One formatter of an attribute-value chain, [attr | name(arg, ...) | ...]: the script function registered under the
 * name, with its arguments (literals; quotes are removed). Aggregates get all the values of the attribute.
 */
class FormatterFilter implements ValueFilter {
    static final Hashtable<String, SqlFunction> formatters = new Hashtable<String, SqlFunction>();

    static {
        formatters.put("asin", new AsinFunction());
        formatters.put("atn2", new Atan2Function());
        formatters.put("between", new BetweenFunction());
        formatters.put("currency", new CurrencyFunction());
        formatters.put("equals", new DefaultValueFunction());
        formatters.put("expr", new ExpressionEvaluatorFunction());
        formatters.put("index", new IndexFunction());
        formatters.put("min", new MinFunction());
        formatters.put("nulltoempty", new NullToEmptyFunction());
        formatters.put("pad", new PadFunction());
        formatters.put("sum", new SumAggregate());
    }

    private SqlFunction function;
    private String[] args = new String[0];

    FormatterFilter(String text, PathNode node) throws TagException {
        text = text.trim();
        int paren = text.indexOf('(');
        String name = (paren < 0 ? text : text.substring(0, paren)).trim().toLowerCase();
        function = formatters.get(name);
        if (function == null) {
            throw new TagException("rsb:format", "Unknown formatter " + name + ".", node);
        }
        if (paren >= 0) {
            if (!text.endsWith(")")) {
                throw new TagException("rsb:format", "The formatter " + text + " has no closing ).", node);
            }
            Vector<String> list = split(text.substring(paren + 1, text.length() - 1), ',');
            args = new String[list.size() == 1 && list.get(0).length() == 0 ? 0 : list.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = unquote(list.get(i));
            }
        }
    }

    /**
     * The chain of a reference: an attribute of the item in scope, item.attr, @attr (of _feeds) or a quoted literal,
     * then each formatter.
     */
    static ValueFormatter compile(String reference, PathNode node) throws TagException {
        Vector<String> parts = split(reference, '|');
        ValueFormatter formatter = new ValueFormatter();
        String first = parts.get(0);
        int dot = first.indexOf('.');
        if (!unquote(first).equals(first)) {
            formatter.mode = 1;
            first = unquote(first);
        } else if (dot > 0) {
            String item = first.substring(0, dot);
            formatter.formatSource = request -> item;
            first = first.substring(dot + 1);
        }
        String value = first;
        formatter.firstPart = request -> value;
        for (int i = 1; i < parts.size(); i++) {
            formatter.parts.add(new FormatterFilter(parts.get(i), node));
        }
        return formatter;
    }

    @Override
    public String filterItem(ODataRequest request, AttributeItem item, boolean privileged, String name, int caller)
            throws PrefixedException {
        if (function instanceof BaseFunction) {
            return filterValue(request, item.getValue(name));
        }
        Vector values = item.findVector(name, true);
        return function.aggregate(values == null ? new String[0] : (String[]) values.toArray(new String[0]), args);
    }

    @Override
    public String filterValues(ODataRequest request, String item, String value) throws PrefixedException {
        return filterValue(request, value);
    }

    @Override
    public String filterValue(ODataRequest request, String value) throws PrefixedException {
        if (function instanceof BaseFunction) {
            return function.evaluate(value, args);
        }
        return function.aggregate(new String[] {value}, args);
    }

    /**
     * The trimmed parts of the text between separators outside quotes.
     */
    private static Vector<String> split(String text, char separator) {
        Vector<String> parts = new Vector<String>();
        char quote = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            } else if (quote == 0 && c == separator) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts;
    }

    private static String unquote(String text) {
        boolean quoted = text.length() > 1 && (text.charAt(0) == '\'' || text.charAt(0) == '"')
                && text.charAt(text.length() - 1) == text.charAt(0);
        return quoted ? text.substring(1, text.length() - 1) : text;
    }
}

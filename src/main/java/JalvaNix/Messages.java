package JalvaNix;

public final class Messages {
    private Messages() {
    }

    public static String format(String pattern, Object... args) {
        if (pattern == null || args == null) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            if (close > i + 1) {
                String num = pattern.substring(i + 1, close);
                if (StringUtil.isNumeric(num)) {
                    int n = Integer.parseInt(num);
                    sb.append(n < args.length ? String.valueOf(args[n]) : "{" + num + "}");
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    public static String localize(String text) {
        return text;
    }

    public static PrefixedException newError(String text) {
        return new PrefixedException(null, localize(text));
    }
}

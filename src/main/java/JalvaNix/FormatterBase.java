package JalvaNix;

/**
 * Formats a name pattern: each {Component} of nameFormat is replaced by formatValue's text for it.
 */
public abstract class FormatterBase {
    protected Object nameFormat;
    protected Object baseDate;

    public FormatterBase(Object nameFormat, Object baseDate) {
        this.nameFormat = nameFormat;
        this.baseDate = baseDate;
    }

    public String format() throws CmsException {
        String pattern = String.valueOf(nameFormat);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int open = pattern.indexOf('{'); open >= 0 && pattern.indexOf('}', open) > 0; open = pattern.indexOf('{', i)) {
            int close = pattern.indexOf('}', open);
            sb.append(pattern, i, open).append(formatValue(new FormatArgument(pattern.substring(open + 1, close), true, -1)));
            i = close + 1;
        }
        return sb.append(pattern.substring(i)).toString();
    }

    /**
     * Hands the component an index (a request that is not for its value).
     */
    public void setIndex(String component, int index) throws CmsException {
        formatValue(new FormatArgument(component, false, index));
    }

    protected String formatValue(FormatArgument argument) throws CmsException {
        throw new CmsException(10000, "Unknown component in the name format " + nameFormat + ".");
    }
}

package JalvaNix;

public abstract class FormatterBase {
    protected Object nameFormat;
    protected Object baseDate;

    public FormatterBase(Object nameFormat, Object baseDate) {
        this.nameFormat = nameFormat;
        this.baseDate = baseDate;
    }

    protected String formatValue(FormatArgument argument) throws CmsException {
        throw new UnsupportedOperationException();
    }
}

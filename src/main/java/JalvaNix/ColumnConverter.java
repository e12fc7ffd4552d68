package JalvaNix;

public class ColumnConverter {
    private final ConverterSettings settings;
    private final ConverterSettings sourceSettings;
    private final ConverterSettings targetSettings;
    private final int sqlType;
    private final int size;

    public ColumnConverter(ConverterSettings settings, ConverterSettings sourceSettings,
            ConverterSettings targetSettings, int sqlType, int size) {
        this.settings = settings;
        this.sourceSettings = sourceSettings;
        this.targetSettings = targetSettings;
        this.sqlType = sqlType;
        this.size = size;
    }

    public String toNumber(String value) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String toText(String value) throws Exception {
        throw new UnsupportedOperationException();
    }
}

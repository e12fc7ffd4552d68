package JalvaNix;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColumnConverter {
    private final ConverterSettings settings;
    private final ConverterSettings sourceSettings;
    private final ConverterSettings targetSettings;
    private final int sqlType;
    private final int size;
    private static final Pattern TIMESTAMP = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.\\d*)?)?(?:Z|[+-]\\d\\d:?\\d\\d)?)?");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.\\d*)?)?");

    public ColumnConverter(ConverterSettings settings, ConverterSettings sourceSettings,
            ConverterSettings targetSettings, int sqlType, int size) {
        this.settings = settings;
        this.sourceSettings = sourceSettings;
        this.targetSettings = targetSettings;
        this.sqlType = sqlType;
        this.size = size;
    }

    // A numeric literal in its plain form; for a date or time column, milliseconds since 1970 (UTC)
    public String toNumber(String value) throws Exception {
        try {
            BigDecimal number = new BigDecimal(value.trim());
            if (sqlType == Types.DATE || sqlType == Types.TIME || sqlType == Types.TIMESTAMP) {
                return format(LocalDateTime.ofInstant(Instant.ofEpochMilli(number.longValue()), ZoneOffset.UTC));
            }
            return number.stripTrailingZeros().toPlainString();
        } catch (RuntimeException e) {
            if (settings.isLenient()) {
                return value;
            }
            throw e;
        }
    }

    // A text literal for the column: a number in its plain form, a date, time or timestamp in ISO form
    // (yyyy-MM-dd, HH:mm:ss, yyyy-MM-ddTHH:mm:ss) from y-M-d[ H:m[:s]] text, or read with the format that is set
    public String toText(String value) throws Exception {
        String text = value.trim();
        try {
            if (sqlType != Types.DATE && sqlType != Types.TIME && sqlType != Types.TIMESTAMP) {
                return new BigDecimal(text).stripTrailingZeros().toPlainString();
            }
            String format = sqlType == Types.TIME ? settings.getTimeFormat() : settings.getDateFormat();
            if (format != null) {
                return sqlType == Types.TIME ? LocalTime.parse(text, DateTimeFormatter.ofPattern(format)).format(DateTimeFormatter.ISO_LOCAL_TIME)
                        : format(LocalDate.parse(text, DateTimeFormatter.ofPattern(format)).atStartOfDay());
            }
            Matcher m = (sqlType == Types.TIME ? TIME : TIMESTAMP).matcher(text);
            if (!m.matches()) {
                throw new IllegalArgumentException("Not a date or time: " + text);
            }
            int[] f = new int[6];
            for (int i = 0; i < m.groupCount(); i++) {
                f[i + (sqlType == Types.TIME ? 3 : 0)] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
            }
            return format(LocalDateTime.of(sqlType == Types.TIME ? 1970 : f[0], sqlType == Types.TIME ? 1 : f[1],
                    sqlType == Types.TIME ? 1 : f[2], f[3], f[4], f[5]));
        } catch (RuntimeException e) {
            if (settings.isLenient()) {
                return value;
            }
            throw e;
        }
    }

    private String format(LocalDateTime at) {
        return sqlType == Types.DATE ? at.toLocalDate().toString() : sqlType == Types.TIME
                ? at.toLocalTime().format(DateTimeFormatter.ISO_LOCAL_TIME) : at.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }
}

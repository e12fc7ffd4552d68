package JalvaNix;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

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
    // (yyyy-MM-dd, HH:mm:ss, yyyy-MM-ddTHH:mm:ss), read with the date and time formats when they are set
    public String toText(String value) throws Exception {
        String text = value.trim();
        try {
            if (sqlType != Types.DATE && sqlType != Types.TIME && sqlType != Types.TIMESTAMP) {
                return new BigDecimal(text).stripTrailingZeros().toPlainString();
            }
            if (sqlType == Types.TIME) {
                return (settings.getTimeFormat() != null ? LocalTime.parse(text, DateTimeFormatter.ofPattern(settings.getTimeFormat()))
                        : LocalTime.parse(text)).format(DateTimeFormatter.ISO_LOCAL_TIME);
            }
            if (settings.getDateFormat() != null && sqlType == Types.DATE) {
                return LocalDate.parse(text, DateTimeFormatter.ofPattern(settings.getDateFormat())).toString();
            }
            LocalDateTime at = text.length() <= 10 ? LocalDate.parse(text).atStartOfDay()
                    : LocalDateTime.parse(text.replace(' ', 'T').replaceAll("(Z|[+-]\\d\\d:?\\d\\d)$", ""));
            return sqlType == Types.DATE ? at.toLocalDate().toString() : format(at);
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

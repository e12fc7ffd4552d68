package JalvaNix;

import java.sql.Timestamp;
import java.time.LocalDateTime;

public class DateParser implements Comparable<DateParser> {
    private LocalDateTime value;

    public DateParser() {
        this(LocalDateTime.now());
    }

    public DateParser(int year, int month, int day, int hour, int minute, int second) {
        this(LocalDateTime.of(year, month, day, hour, minute, second));
    }

    public DateParser(Timestamp timestamp) {
        this(timestamp.toLocalDateTime());
    }

    private DateParser(LocalDateTime value) {
        this.value = value;
    }

    public static DateParser parse(String text) throws Exception {
        return new DateParser(LocalDateTime.parse(text));
    }

    public int getYear() {
        return value.getYear();
    }

    public int getMonth() {
        return value.getMonthValue();
    }

    public void addMonths(int months) {
        value = value.plusMonths(months);
    }

    /** 100-ns ticks since 0001-01-01, the time taken as UTC. */
    public long getTicks() {
        return value.toEpochSecond(java.time.ZoneOffset.UTC) * 10000000L + value.getNano() / 100 + 621355968000000000L;
    }

    /** The offset of the local time zone at this time, as ISO 8601 writes it ("+02:00", "Z"). */
    public String getTimeZoneOffset() {
        return value.atZone(java.time.ZoneId.systemDefault()).getOffset().getId();
    }

    // Also .NET's letters, as the OData writer's default has them: f for fractions, zzz for the offset (the time taken as UTC)
    public String format(String pattern) {
        String javaPattern = pattern.replace('f', 'S').replace("zzz", "xxx");
        return value.atOffset(java.time.ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern(javaPattern));
    }

    @Override
    public int compareTo(DateParser other) {
        return value.compareTo(other.value);
    }
}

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
        throw new UnsupportedOperationException();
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

    public long getTicks() {
        throw new UnsupportedOperationException();
    }

    /** The offset of the local time zone at this time, as ISO 8601 writes it ("+02:00", "Z"). */
    public String getTimeZoneOffset() {
        return value.atZone(java.time.ZoneId.systemDefault()).getOffset().getId();
    }

    public String format(String pattern) {
        return value.format(java.time.format.DateTimeFormatter.ofPattern(pattern));
    }

    @Override
    public int compareTo(DateParser other) {
        return value.compareTo(other.value);
    }
}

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

    public int getTimeZoneOffset() {
        throw new UnsupportedOperationException();
    }

    public String format(String pattern) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(DateParser other) {
        return value.compareTo(other.value);
    }
}

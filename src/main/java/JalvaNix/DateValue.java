package JalvaNix;

import java.time.LocalDate;

public class DateValue implements Comparable<DateValue> {
    private final LocalDate date;

    public DateValue(LocalDate date) {
        this.date = date;
    }

    public static DateValue fromDate(java.sql.Date value) {
        return value == null ? null : new DateValue(value.toLocalDate());
    }

    @Override
    public int compareTo(DateValue other) {
        return date.compareTo(other.date);
    }
}

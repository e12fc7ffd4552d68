package JalvaNix;

import java.time.LocalDateTime;

public final class DateUtil {

    private DateUtil() {
    }

    public static String now() {
        return LocalDateTime.now().toString();
    }
}

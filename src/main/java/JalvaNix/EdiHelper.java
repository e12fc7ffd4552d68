package JalvaNix;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class EdiHelper {

    public static boolean namesMatch(String name, String other) {
        return name != null && name.equalsIgnoreCase(other);
    }

    // e.g. NM1, 1 -> NM101
    public static String elementName(String segment, int index) {
        return segment + (index < 10 ? "0" : "") + index;
    }

    public static boolean isDigits(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidDate(String value, String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        try {
            f.parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static int parseNumber(String value) {
        return Integer.parseInt(value);
    }

    // index is 0-based
    public static CmsException missingElementError(String segment, int index) {
        return new CmsException(202, "Element " + elementName(segment, index + 1) + " does not exist.");
    }

    public static CmsException compositeValueError(String segment, int index) {
        return new CmsException(202, "Element " + elementName(segment, index + 1)
                + " is a composite: set its components instead.");
    }

    public static CmsException notCompositeError(String segment, int index) {
        return new CmsException(202, "Element " + elementName(segment, index + 1) + " is not a composite.");
    }
}

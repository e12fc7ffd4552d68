/*
 * Turns strings into BigDecimal, returning the given default for null or empty text. It tries
 * BigDecimal's own syntax first and then the default locale's NumberFormat. Formatting is
 * delegated to StringUtil.
 */
package JalvaNix;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

class DecimalValues {
    public static BigDecimal parseDecimal(String value, BigDecimal defaultValue)
            throws PrefixedException {
        BigDecimal result = defaultValue;

        if (StringUtil.isNullOrEmpty(value)) {
            return result;
        }

        try {
            result = new BigDecimal(value);
        } catch (Exception e) {
            // fall back to locale-aware parsing
            try {
                ParsePosition end = new ParsePosition(0);
                Number theNumber = NumberFormat.getInstance().parse(value, end);
                // The locale parse stops at the first character it cannot use, so a non-blank
                // remainder means only a prefix was read; "12abc" would otherwise yield 12.
                if (!value.substring(end.getIndex()).trim().isEmpty())
                    throw new ParseException(value, end.getIndex());
                // Going through the Number's string form avoids passing a binary double into the
                // BigDecimal constructor.
                result = new BigDecimal(theNumber.toString());
            } catch (Exception ex) {
                // Any failure of the fallback ends here, and the message quotes the original text.
                throw new ValueFormatException("Error parsing BigDecimal value ["
                        + value + "].");
            }
        }

        return result;
    }

    public static String formatDecimal(BigDecimal value) {
        return StringUtil.decimalToString(value);
    }
}

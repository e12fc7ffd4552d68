package JalvaNix;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats a number as currency with the specified (or default) number of decimal places. By default this is set to 2 decimal places.
 */
public class CurrencyFunction extends BaseFunction implements SqlFunction {

  @Override
  public String evaluate(String value, String[] attributes) throws PrefixedException {
    // Set the default number of decimals, but use a parameter if one is specified.
    int decimals = 2;

    // Get the first attribute (expects a number)
    if (attributes != null && attributes.length > 0) {
      decimals = StringUtil.toInt(attributes[0], 2);
    }

    // Parse the input value.
    BigDecimal decValue = DecimalValues.parseDecimal(value, BigDecimal.ZERO);

    // Format the output to a currency instance.
    NumberFormat numberFormat;
    // Locale.US fixes the symbol and separators whatever the server locale is. 1234.56 with 2
    // decimals gives "$1,234.56".
    numberFormat = NumberFormat.getCurrencyInstance(Locale.US);

    // Enforce the number of decimals if it is not negative.
    if (decimals >= 0) {
      // Setting both bounds rounds or pads to exactly this many digits; with 0, 1234.56 gives
      // "$1,235".
      numberFormat.setMaximumFractionDigits(decimals);
      numberFormat.setMinimumFractionDigits(decimals);
    }

    // Return the value.
    return numberFormat.format(decValue);
  }
}

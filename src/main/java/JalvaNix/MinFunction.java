package JalvaNix;

import java.math.BigDecimal;

/*
 * Returns the minimum of the given numeric values.
 */
public class MinFunction implements SqlFunction {

  @Override
  public String aggregate(String[] values, String[] body) throws PrefixedException {
    // With no values the result is 0.
    BigDecimal minimumValue = BigDecimal.ZERO;

    // Find the minimum of the input set.
    for (int i = 0; i < values.length; i++) {
      // Get the next numeric value and compare it with the current minimum.
      BigDecimal cur = DecimalValues.parseDecimal(values[i], BigDecimal.ZERO);
      // The first value seeds the minimum, so the initial 0 cannot win over all-positive input;
      // {5, 3} gives 3.
      if (i == 0)
        minimumValue = cur;
      else
        minimumValue = minimumValue.min(cur);
    }

    // Return the result.
    return DecimalValues.formatDecimal(minimumValue);
  }
}

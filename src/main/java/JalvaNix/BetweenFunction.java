/*
 * Compares a value against an inclusive decimal range given by the first two parameters. It
 * returns the third parameter if one is supplied, otherwise "true", when the value is in range,
 * and the fourth parameter or "false" when it is not. Each parse gets BigDecimal.ZERO as its
 * fallback.
 */
package JalvaNix;

import java.math.BigDecimal;

public class BetweenFunction extends BaseFunction
  implements SqlFunction {
  @Override
  public String evaluate(String value, String[] parameters)
    throws PrefixedException {
    if (parameters.length < 2) {
      throw new PrefixedException(StringUtil.getClassName(this), "You must set two parameters.");
    }
    String trueValue = (parameters != null) && (parameters.length > 2) ? parameters[2] : "true";
    String falseValue = (parameters != null) && (parameters.length > 3) ? parameters[3] : "false";
    BigDecimal decimalValue = DecimalValues.parseDecimal(value, BigDecimal.ZERO);
    BigDecimal min = DecimalValues.parseDecimal(parameters[0], BigDecimal.ZERO);
    BigDecimal max = DecimalValues.parseDecimal(parameters[1], BigDecimal.ZERO);
    // Both bounds count as inside: with bounds 1 and 10, a value of 10 gives the true value and
    // 10.5 gives the false value.
    return ((decimalValue.compareTo(min) >= 0) && 
      (decimalValue.compareTo(max) <= 0)) ? trueValue : falseValue;
  }
}

/*
 * Sums every input value as a BigDecimal, ignoring the keys, and returns the formatted total; an
 * empty array gives formatted zero.
 */
package JalvaNix;

import java.math.BigDecimal;

/**
 Implementation of SUM() aggregate function.
 */
public class SumAggregate implements SqlFunction
{
 @Override
 public String aggregate (String[] value, String[] keys) throws PrefixedException
 {
  BigDecimal result = BigDecimal.ZERO;

  for (int i = 0; i < value.length; i++)
  {
   // Each value is parsed with zero as the fallback argument.
   result = result.add(DecimalValues.parseDecimal(value[i], BigDecimal.ZERO));
  }
  return DecimalValues.formatDecimal(result);
 }
}

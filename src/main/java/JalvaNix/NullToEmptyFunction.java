/*
 * Returns an empty string for a null or empty value, and otherwise the value passed through
 * StringUtil.formatValue. The parameter list is ignored.
 */
package JalvaNix;

public class NullToEmptyFunction extends BaseFunction
  implements SqlFunction {
  @Override
  public String evaluate(String value, String[] paramList) throws PrefixedException {
    if (StringUtil.isNullOrEmpty(value))
    {
      return "";
    }

    return StringUtil.formatValue(value);
  }
}

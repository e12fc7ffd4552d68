/*
 * Implements the SQL HEX function, which returns VARCHAR. Numeric arguments are converted to a
 * long and written in hexadecimal; strings have each character's code written in hexadecimal. The
 * result is upper case, a null argument returns null, and any other type is an error.
 */
package JalvaNix;

import java.math.BigDecimal;

public class HexFunction
  extends FunctionDescriptor
{

  // Constructors -----------------------------------------------------------
  
  public HexFunction() {
    super("HEX", java.sql.Types.VARCHAR, 1, 1);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] args) throws Exception
  {
    checkArguments(args);
    Object arg0 = args[0];
    String result;

    if (isNull(arg0)) {
      return null;
    }
    else if (arg0 instanceof Short || arg0 instanceof Long
        || arg0 instanceof Integer || arg0 instanceof Double
        || arg0 instanceof BigDecimal || arg0 instanceof Byte) {
      // Uses Long.toHexString, so a negative value gives its 16-digit two's-complement form; for
      // example 255 gives FF and -1 gives FFFFFFFFFFFFFFFF.
      result = Long.toHexString(ValueConverter.asLong(arg0, 0L));
    }
    else if (arg0 instanceof String) {
      result = ValueConverter.asString(arg0, (String)null);
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < result.length(); i++) {
        // Digits are not padded, so "AB" gives 4142, but a newline gives only A, and the character
        // boundaries can then be ambiguous.
        b.append(Integer.toHexString(result.charAt(i)));
      }
      result = b.toString();
    }
    else {      
      throw ErrorWrapper.create("Function", Messages.localize("The parameter is not a valid value."), new Object[0]);
    }

    return result.toUpperCase();
  }
}

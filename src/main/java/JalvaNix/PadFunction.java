package JalvaNix;

public class PadFunction
extends BaseFunction
implements SqlFunction {

  /**
   * Pads the input to the length given by the first argument, using the first character
   * of the second argument (a space by default). A negative length pads on the left.
   */
  @Override
  public String evaluate (String input, String[] args)
   throws PrefixedException {
    if (args.length < 1)
      throw new PrefixedException(StringUtil.getClassName(this), "You must set at least one parameter.");

    String padString = " ";
    if (args.length > 1 && args[1].length() > 0)
      padString = args[1].charAt(0) + "";

    int desiredLength = StringUtil.toInt(args[0], 0);
    int absLength = Math.abs(desiredLength);

    if (input.length() < absLength) {
      int padLen = absLength - input.length();

      String padding = "";
      for (int padIndex = 0; padIndex < padLen; padIndex++)
        padding += padString;

      if (desiredLength >= 0)
        return input + padding;
      else
        return padding + input;
    }
    else {
      return input;
    }
  }

}

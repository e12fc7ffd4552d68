package JalvaNix;

public class NumberArguments {
    public static boolean parseDouble(String text, double[] result) {
        try {
            result[0] = Double.parseDouble(text.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void reportInvalidNumber(String function, String value) throws PrefixedException {
        throw new PrefixedException(function, "Invalid number: " + value + ".");
    }

    public static void reportNegativeValue(String function, String value) throws PrefixedException {
        throw new PrefixedException(function, "Negative value: " + value + ".");
    }
}

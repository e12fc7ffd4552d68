/*
 * Computes the two-argument arc tangent for ATN2, reading the first value as y and the second as
 * x, and returns the angle in radians as text.
 */
package JalvaNix;

/**
 * Atan2 function.
 */
public class Atan2Function extends BaseFunction implements SqlFunction {
    @Override
    public String evaluate(String[] values) throws PrefixedException {
        if (values.length != 2)
            throw ErrorWrapper.create("ATN2", "Two parameters are required.", new Object[0]);

        double y, x;
        // One-slot out-parameter reused by both parses.
        double[] v = new double[1];

        if (!NumberArguments.parseDouble(values[0], v))
            NumberArguments.reportInvalidNumber("ATN2", values[0]);
        y = v[0];

        if (!NumberArguments.parseDouble(values[1], v))
            NumberArguments.reportInvalidNumber("ATN2", values[1]);
        x = v[0];

        // Example: y 1 and x -1 give about 2.356.
        return String.valueOf(Math.atan2(y, x));
    }
}

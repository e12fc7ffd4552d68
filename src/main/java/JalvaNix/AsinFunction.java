/*
 * Implements the SQL ASIN function by checking for exactly one argument, parsing it as a double
 * and returning Math.asin of that number as text.
 */
package JalvaNix;

public class AsinFunction extends BaseFunction implements SqlFunction {

	@Override
	public String evaluate(String[] args) throws PrefixedException {
		if (args.length != 1) {
			throw ErrorWrapper.create("ASIN", "You must set one parameter.", new Object[0]);
		}

		double[] num = new double[] {0};
		
		if (!NumberArguments.parseDouble(args[0], num)) {
			NumberArguments.reportInvalidNumber("ASIN", args[0]);
		}

		return "" + Math.asin(num[0]);
	}

}

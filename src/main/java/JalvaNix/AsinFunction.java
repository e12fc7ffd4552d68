package JalvaNix;

public class AsinFunction extends AbstractFunction implements ScalarFunction {

	@Override
	public String evaluate(String[] args) throws PrefixedException {
		if (args.length != 1) {
			throw ErrorFactory.create("ASIN", "You must set one parameter.", new Object[0]);
		}

		double[] num = new double[] {0};
		
		if (!NumberParser.parse(args[0], num)) {
			NumberParser.reportInvalid("ASIN", args[0]);
		}

		return "" + Math.asin(num[0]);
	}

}

package JalvaNix;

public class FunctionDescriptor {
    public String name;
    public int returnType;
    public int minArgs;
    public int maxArgs;
    public boolean numeric;
    public int formatArgument = -1;

    public FunctionDescriptor(String name, int returnType, int minArgs, int maxArgs) {
        this.name = name;
        this.returnType = returnType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public FunctionDescriptor withFormatArgument(int argument) {
        formatArgument = argument;
        return this;
    }

    public FunctionDescriptor withNumericArgs() {
        numeric = true;
        return this;
    }

    // A function given its format argument returns text
    public int getResultType(ExpressionList<Expression> args) {
        if (formatArgument >= 0 && args != null && args.size() > formatArgument) {
            return java.sql.Types.VARCHAR;
        }
        return returnType;
    }

    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected void checkArguments(Object[] args) throws Exception {
        if (args.length < minArgs || (maxArgs >= 0 && args.length > maxArgs)) {
            throw ErrorWrapper.create("Function", "Wrong number of arguments for the function {0}.", name);
        }
    }

    protected boolean isNull(Object value) {
        return value == null;
    }
}

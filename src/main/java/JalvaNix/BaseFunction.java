package JalvaNix;

public abstract class BaseFunction implements SqlFunction {
    @Override
    public String evaluate(String value, String[] params) throws PrefixedException {
        String[] all = new String[(params == null ? 0 : params.length) + 1];
        all[0] = value;
        if (params != null) {
            System.arraycopy(params, 0, all, 1, params.length);
        }
        return evaluate(all);
    }
}

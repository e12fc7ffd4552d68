package JalvaNix;

/**
 * Compares a value with params[0]: params[1] (default "true") when they are equal, else params[2] (default "false").
 */
public class DefaultResolver {
    public String resolve(String value, String[] params) throws PrefixedException {
        String trueValue = params.length > 1 ? params[1] : "true";
        String falseValue = params.length > 2 ? params[2] : "false";
        return StringUtil.defaultIfNull(value, "").equals(params[0]) ? trueValue : falseValue;
    }
}

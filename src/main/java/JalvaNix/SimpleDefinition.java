package JalvaNix;

import java.util.Arrays;
import java.util.List;

/**
 * A simple element's schema. Data types: 4 N (integer), 7 R (decimal), 5 DT (date), 6 TM (time), 3 and below no check.
 */
public class SimpleDefinition extends ElementDefinition {
    private final int minLength;
    private final int maxLength;
    private final int dataType;
    private final List<String> allowedValues;

    // no allowed values: any value is allowed
    public SimpleDefinition(String name, boolean optional, int dataType, int minLength, int maxLength,
            String... allowedValues) {
        super(name, optional);
        this.dataType = dataType;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.allowedValues = Arrays.asList(allowedValues);
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isAllowedValue(String value) {
        return value == null || allowedValues.isEmpty() || allowedValues.contains(value);
    }
}

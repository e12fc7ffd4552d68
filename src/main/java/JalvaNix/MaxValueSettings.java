package JalvaNix;

public class MaxValueSettings {
    public String columnName;
}

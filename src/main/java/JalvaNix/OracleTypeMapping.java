package JalvaNix;

public class OracleTypeMapping implements TypeMapping {
}

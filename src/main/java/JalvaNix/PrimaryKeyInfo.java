package JalvaNix;

public class PrimaryKeyInfo {
}

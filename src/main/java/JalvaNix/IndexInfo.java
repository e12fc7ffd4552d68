package JalvaNix;

public class IndexInfo {
}

package JalvaNix;

public class BulkInfoColumns {
}

package JalvaNix;

public class RecordHeader {
}

package JalvaNix;

public class ResultRow {
}

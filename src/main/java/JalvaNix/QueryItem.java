package JalvaNix;

public class QueryItem {
}

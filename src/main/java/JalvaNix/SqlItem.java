package JalvaNix;

public class SqlItem {
}

package JalvaNix;

public class TableOption {
}

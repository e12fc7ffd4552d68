package JalvaNix;

public class TableExtras {
}

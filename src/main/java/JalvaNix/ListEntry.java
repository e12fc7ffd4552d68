package JalvaNix;

public class ListEntry {
}

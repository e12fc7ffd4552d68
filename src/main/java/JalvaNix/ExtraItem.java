package JalvaNix;

public class ExtraItem {
}

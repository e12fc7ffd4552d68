package JalvaNix;

public class Filter {
}

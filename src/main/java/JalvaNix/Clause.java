package JalvaNix;

public class Clause {
}

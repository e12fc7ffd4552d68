package JalvaNix;

public class Statement {
}

package JalvaNix;

public class N1qlDialect {
}

package JalvaNix;

public class Constraint {
}

package JalvaNix;

public class EvalContext {
}

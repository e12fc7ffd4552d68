package JalvaNix;

public class ResolveContext {
}

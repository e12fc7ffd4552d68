package JalvaNix;

public class AccessContext {
}

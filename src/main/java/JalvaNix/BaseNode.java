package JalvaNix;

public abstract class BaseNode implements Cloneable {
}

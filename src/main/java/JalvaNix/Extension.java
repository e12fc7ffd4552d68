package JalvaNix;

public interface Extension {
}

package JalvaNix;

public class PreKey {
}

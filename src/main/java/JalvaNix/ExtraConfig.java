package JalvaNix;

public class ExtraConfig {
}

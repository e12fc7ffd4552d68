package JalvaNix;

public class CustomCapabilities {
}

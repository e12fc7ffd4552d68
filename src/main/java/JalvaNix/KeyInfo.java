package JalvaNix;

public class KeyInfo {
}

package JalvaNix;

public class CmsSigner {
}

package JalvaNix;

public class CreationOptions {
}

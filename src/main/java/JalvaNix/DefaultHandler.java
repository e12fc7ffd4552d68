package JalvaNix;

public class DefaultHandler {
}

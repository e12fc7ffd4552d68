package JalvaNix;

public class Connector {
}

package JalvaNix;

public class PropertySet {
}

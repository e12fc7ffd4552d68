package JalvaNix;

public class Resource {
}

package JalvaNix;

public class IndexSource {
}

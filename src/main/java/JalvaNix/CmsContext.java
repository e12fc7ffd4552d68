package JalvaNix;

public class CmsContext {
}

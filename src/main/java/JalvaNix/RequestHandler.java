package JalvaNix;

public interface RequestHandler {
}

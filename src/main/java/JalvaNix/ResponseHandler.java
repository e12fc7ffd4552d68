package JalvaNix;

public interface ResponseHandler {
}

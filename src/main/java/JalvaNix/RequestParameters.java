package JalvaNix;

public class RequestParameters {
}

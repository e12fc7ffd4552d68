package JalvaNix;

public class CallTagHandler {
}

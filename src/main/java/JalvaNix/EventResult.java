package JalvaNix;

public class EventResult {
}

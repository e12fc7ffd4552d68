package JalvaNix;

public interface EventSink {
}

package JalvaNix;

public interface OutputSink {
}

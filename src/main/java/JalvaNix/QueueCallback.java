package JalvaNix;

public interface QueueCallback {
}

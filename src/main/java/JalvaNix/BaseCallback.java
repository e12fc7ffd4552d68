package JalvaNix;

public interface BaseCallback {
}

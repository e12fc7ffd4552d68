package JalvaNix;

public enum CursorMode {
    BUFFERED
}

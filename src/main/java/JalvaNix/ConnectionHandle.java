package JalvaNix;

public class ConnectionHandle {
}

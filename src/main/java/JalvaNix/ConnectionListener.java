package JalvaNix;

public interface ConnectionListener {
}

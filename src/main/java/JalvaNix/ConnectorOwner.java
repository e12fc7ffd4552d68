package JalvaNix;

public interface ConnectorOwner {
}

package JalvaNix;

public enum OperationType {
    INSERT, UPDATE, DELETE
}

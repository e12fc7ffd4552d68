package JalvaNix;

public enum ErrorCategory {
    TCP, METADATA, DATA_SOURCE, HTTP, SQL, STMT, CORE
}

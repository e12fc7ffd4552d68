package JalvaNix;

public enum StatementKind {
    SELECT, INSERT, UPSERT, UPDATE, DELETE, EXEC, CALL, SP, MERGE, CREATE, DROP
}

package JalvaNix;

public interface Preparable {
    void setStatement(StoredProcedureStatement statement);
}

package JalvaNix;

public interface Visitable {
    void accept(SqlVisitor visitor) throws Exception;
}

package JalvaNix;

public interface RowListener {
}

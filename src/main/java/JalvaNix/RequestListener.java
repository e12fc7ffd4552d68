package JalvaNix;

public interface RequestListener {
}

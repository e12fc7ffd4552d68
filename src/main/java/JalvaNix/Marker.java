package JalvaNix;

public interface Marker {
}

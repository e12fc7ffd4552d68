package JalvaNix;

public class CommandCall<T> {
}

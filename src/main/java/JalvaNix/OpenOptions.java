package JalvaNix;

public class OpenOptions {
    public int flags;

    public OpenOptions copy() {
        OpenOptions copy = new OpenOptions();
        copy.flags = flags;
        return copy;
    }

    public boolean isSet(int flag) {
        return (flags & flag) != 0;
    }
}

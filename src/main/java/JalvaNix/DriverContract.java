package JalvaNix;

public interface DriverContract {
}

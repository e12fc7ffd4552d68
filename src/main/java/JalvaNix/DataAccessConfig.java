package JalvaNix;

public class DataAccessConfig {
}

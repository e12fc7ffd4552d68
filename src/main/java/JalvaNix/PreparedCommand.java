package JalvaNix;

public class PreparedCommand {
}

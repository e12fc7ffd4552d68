package JalvaNix;

public class EnumTagHandler {
}

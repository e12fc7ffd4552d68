package JalvaNix;

public class CreateSchemaProcedure {
}

package JalvaNix;

public class TestConnectionProcedure {
}

package JalvaNix;

public class ExecArgument extends Identifier {
    public ExecArgument(String name, Expression value) {
        super(name, value);
    }
}

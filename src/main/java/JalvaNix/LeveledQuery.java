package JalvaNix;

import java.util.ArrayList;
import java.util.List;

public class LeveledQuery extends ParsedStatement {
    private final List<Parameter> parameters = new ArrayList<>();

    public LeveledQuery(ParseContext owner) {
        super(owner);
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    @Override
    public void accept(SqlVisitor visitor) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object clone() {
        throw new UnsupportedOperationException();
    }
}

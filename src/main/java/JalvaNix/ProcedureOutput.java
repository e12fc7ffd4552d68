package JalvaNix;

import java.util.Vector;

/**
 * The rows a procedure pushes.
 */
public class ProcedureOutput implements RequestListener {
    private final Vector<AttributeItem> rows = new Vector<AttributeItem>();

    @Override
    public void visit(ODataRequest request, AttributeItem row) throws PrefixedException {
        rows.add(AttributeItem.copy(row, false));
    }

    public Vector<AttributeItem> getRows() {
        return rows;
    }
}

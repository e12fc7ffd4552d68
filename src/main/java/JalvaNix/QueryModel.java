package JalvaNix;

import java.util.ArrayList;
import java.util.List;

// A SELECT prepared for the in-memory engine: its select list, settings and tables
public class QueryModel {
    private final FromListStatement statement;
    private final Select select = new Select();

    public QueryModel(FromListStatement statement, QuerySettings settings) {
        this.statement = statement;
        select.selection = statement.getColumns();
        select.settings = settings;
    }

    public Select getSelect() {
        return select;
    }

    // The tables of the FROM item at this position, in join order
    public List<TableRef> getTableRefs(int level) {
        List<TableRef> refs = new ArrayList<TableRef>();
        TableRef table = statement.getTables().get(level);
        refs.add(table);
        for (JoinClause join = table.getJoin(); join != null; join = join.getTable().getJoin()) {
            refs.add(join.getTable());
        }
        return refs;
    }

    public static class Select {
        private ExpressionList<SelectColumn> selection;
        private QuerySettings settings;

        public ExpressionList<SelectColumn> getSelection() {
            return selection;
        }

        public QuerySettings getSettings() {
            return settings;
        }
    }
}

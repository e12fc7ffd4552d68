package JalvaNix;

import java.util.List;

public class QueryModel {
    public Select getSelect() {
        throw new UnsupportedOperationException();
    }

    public List<TableRef> getTableRefs(int level) {
        throw new UnsupportedOperationException();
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

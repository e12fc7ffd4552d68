package JalvaNix;

import java.util.Hashtable;

/**
 * Plans the statements that run on the connection itself. A LOCAL VIEW command changes the connection's local views
 * (name to query); its result has no rows.
 */
public class PlanConverter {
    private final ConnectionInfo connection;
    private BaseStatement.ViewCommand view;

    public PlanConverter(ConnectionInfo connection) {
        this.connection = connection;
    }

    public QueryPlan convert(PlanContext context) throws Exception {
        view = context.getStatement();
        return newPlan(false);
    }

    public ResultSource createResult(QueryPlan plan, BaseStatement.StatementSession session, Object settings) throws Exception {
        Hashtable<String, String> views = getViews(connection);
        String key = view.name.toLowerCase();
        if (view.getCreateViewCommand() != null ? views.containsKey(key) : !views.containsKey(key)) {
            throw ErrorWrapper.create(ErrorCategory.STMT, view.getCreateViewCommand() != null
                    ? "The local view {0} already exists." : "The local view {0} does not exist.", new Object[] { view.name });
        }
        if (view.getDropCommand() != null) {
            views.remove(key);
        } else {
            views.put(key, view.query);
        }
        return new ResultBuilder(null, null).withCount(0).build();
    }

    public QueryPlan newPlan(boolean memoryOnly) {
        return new QueryPlan();
    }

    /** The local views of the connection, by lower-case name. */
    @SuppressWarnings("unchecked")
    static synchronized Hashtable<String, String> getViews(ConnectionInfo connection) {
        Hashtable<String, String> views = (Hashtable<String, String>) connection.getContext().get("localviews");
        if (views == null) {
            views = new Hashtable<String, String>();
            connection.getContext().put("localviews", views);
        }
        return views;
    }
}

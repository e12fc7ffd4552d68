package JalvaNix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/** A statement prepared on a session: its @name parameters become JDBC markers, bound by name. */
public class PreparedCommand {
    private final String text;
    private final List<String> names = new ArrayList<String>();
    private PreparedStatement statement;

    public PreparedCommand(String text) {
        this.text = text;
    }

    public boolean isOpen() {
        return statement != null;
    }

    public void open(Connection connection) throws Exception {
        StringBuilder sql = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"' || c == '[') {
                quote = c == '[' ? ']' : c;
            } else if (c == '@' && i + 1 < text.length() && Character.isLetterOrDigit(text.charAt(i + 1))) {
                int end = i + 1;
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
                    end++;
                }
                names.add(text.substring(i + 1, end));
                sql.append('?');
                i = end - 1;
                continue;
            }
            sql.append(c);
        }
        statement = connection.prepareStatement(sql.toString());
    }

    public ResultSource execute(ParameterList parameters, int timeout) throws Exception {
        statement.clearParameters();
        if (timeout > 0) {
            statement.setQueryTimeout(timeout);
        }
        for (int i = 0; i < names.size(); i++) {
            statement.setObject(i + 1, find(parameters, names.get(i)).getValue());
        }
        if (statement.execute()) {
            return RowList.read(statement.getResultSet());
        }
        return new RowList(new Argument[0], new ArrayList<Object[]>());
    }

    private static Parameter find(ParameterList parameters, String name) throws PrefixedException {
        for (int i = 0; parameters != null && i < parameters.size(); i++) {
            String other = parameters.get(i).getName();
            if (StringUtil.matchesNameAt(other, other.startsWith("@") ? 1 : 0, name, 0)) {
                return parameters.get(i);
            }
        }
        throw ErrorWrapper.create(ErrorCategory.SQL, "Could not bind parameter @" + name);
    }

    public void close() throws Exception {
        if (statement != null) {
            statement.close();
        }
    }
}

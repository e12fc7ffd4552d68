/*
 * An example JDBC program (not part of the driver): connects through DriverManager, runs the SQL given and prints
 * the rows, one line each, values separated by tabs, after a line of column names.
 * Run with the driver on the class path:  java -cp <classpath> stubs/example/QueryExample.java <url> <sql>
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class QueryExample {
    public static void main(String[] args) throws Exception {
        try (Connection connection = DriverManager.getConnection(args[0]);
                Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery(args[1])) {
            ResultSetMetaData columns = rows.getMetaData();
            StringBuilder line = new StringBuilder();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                line.append(i > 1 ? "\t" : "").append(columns.getColumnName(i));
            }
            System.out.println(line);
            while (rows.next()) {
                line.setLength(0);
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    line.append(i > 1 ? "\t" : "").append(rows.getObject(i));
                }
                System.out.println(line);
            }
        }
    }
}

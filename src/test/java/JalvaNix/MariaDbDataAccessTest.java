package JalvaNix;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Types;
import javax.tools.ToolProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Against the MariaDB server on 127.0.0.1:3306 (root, no password, database test)
public class MariaDbDataAccessTest {
    static final String URL = "jdbc:mariadb:Server=127.0.0.1;Port=3306;Database=test;User=root;Password=";
    static ClassLoader previous;

    // compiles the stand-in of cdata.jdbc.mariadb.MariaDBDriver and puts it on the context class loader
    @BeforeClass
    public static void standIn() throws Exception {
        File out = Files.createTempDirectory("mariadb-standin").toFile();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(),
                "stubs/mariadb/cdata/jdbc/mariadb/MariaDBDriver.java"));
        previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { out.toURI().toURL() },
                MariaDbDataAccessTest.class.getClassLoader()));
    }

    @AfterClass
    public static void restore() {
        Thread.currentThread().setContextClassLoader(previous);
    }

    static ResultSource run(BaseDataAccess access, Session session, String sql, Parameter... parameters) throws Exception {
        ParameterList list = new ParameterList();
        for (Parameter p : parameters) {
            list.add(p);
        }
        return access.execute(session, new QueryRequest(sql, list, null, null), 0);
    }

    @Test
    public void queriesAndMetadataHandedOnToTheDriver() throws Exception {
        assertTrue(MariaDbDataAccess.isMariaDbDriver("cdata.jdbc.mariadb.MariaDBDriver"));
        assertFalse(MariaDbDataAccess.isMariaDbDriver("org.postgresql.Driver"));
        MariaDbDataAccess access = new MariaDbDataAccess(new DataAccessConfig(URL, null));
        assertEquals("MariaDB", access.getDataSourceName());
        assertTrue(access.getOptions().delegateQueries && access.getOptions().delegateMetadata);
        access.open();
        try {
            Session session = access.createSession(new Credentials("root", ""));
            run(access, session, "DROP TABLE IF EXISTS p12_people");
            run(access, session, "CREATE TABLE p12_people (id INT PRIMARY KEY, name VARCHAR(40))");
            run(access, session, "INSERT INTO p12_people VALUES (@id, @name)", new Parameter("id", 1), new Parameter("@name", "Ann"));
            run(access, session, "INSERT INTO p12_people VALUES (2, 'Bo')");

            ResultSource rows = run(access, session, "SELECT name FROM p12_people WHERE id > @min ORDER BY id",
                    new Parameter("min", Types.INTEGER, 0));
            assertTrue(rows.next());
            assertEquals("Ann", rows.getValue(0));
            assertTrue(rows.next());
            assertEquals("Bo", rows.getValue(0));
            assertFalse(rows.next());

            TableInfo[] tables = access.queryTables("test", null, "p12_people", null);
            assertEquals(1, tables.length);
            assertEquals("p12_people", tables[0].getName());
            Argument[] columns = access.queryColumns("test", null, "p12_people", "%");
            assertEquals(2, columns.length);
            assertEquals("name", columns[1].getName());
            assertEquals(Types.VARCHAR, columns[1].getDataType());
            assertFalse(columns[0].isNullable());
            run(access, session, "DROP TABLE p12_people");
        } finally {
            access.close();
        }
    }

    @Test
    public void withoutTheDriverClassNoDataAccess() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(previous);
        try {
            new MariaDbDataAccess(new DataAccessConfig(URL, null));
            fail("no cdata.jdbc.mariadb.MariaDBDriver here");
        } catch (RuntimeException expected) {
            assertEquals("[MariaDB] Creating CDATAMariaDBDataAccess is failed.", expected.getMessage());
            assertTrue(expected.getCause() instanceof ClassNotFoundException);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }
}

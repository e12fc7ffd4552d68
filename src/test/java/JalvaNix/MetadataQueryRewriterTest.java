package JalvaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Locale;
import org.junit.Test;

public class MetadataQueryRewriterTest {

    private static MetadataQueryRewriter rewriter(String tableTypes, String viewTypes) {
        ConnectionInfo.Settings settings = new ConnectionInfo.Settings() {
            public Locale getLocale() { return Locale.US; }
            public String getTableTypes() { return tableTypes; }
            public String getViewTypes() { return viewTypes; }
        };
        ConnectionInfo info = (ConnectionInfo) Proxy.newProxyInstance(ConnectionInfo.class.getClassLoader(),
                new Class<?>[] {ConnectionInfo.class}, (p, m, a) -> m.getName().equals("getSettings") ? settings : null);
        return new MetadataQueryRewriter(info);
    }

    @Test
    public void rewritesStoreSchemaQueriesOntoSysTables() {
        MetadataQueryRewriter r = rewriter("TABLE, SYSTEM TABLE", "VIEW");
        String[][] forms = {
            {"TABLES", "FROM sys_tables WHERE TableType IN ('TABLE','SYSTEM TABLE')"},
            {"VIEWS", "FROM sys_tables WHERE TableType IN ('VIEW')"},
            {"TABLECOLUMNS", "FROM sys_tablecolumns"}, {"VIEWCOLUMNS", "FROM sys_tablecolumns"},
            {"PROCEDURES", " FROM sys_procedures"}, {"FUNCTIONS", "WHERE ProcedureType = 'FUNCTION'"},
            {"PROCEDUREPARAMETERS", "FROM sys_procedureparameters"}, {"FUNCTIONPARAMETERS", "FROM sys_procedureparameters"},
            {"CONSTRAINTS", "'PRIMARY KEY' AS ConstraintType FROM sys_primarykeys UNION"},
            {"CHECKCONSTRAINTS", "FROM sys_primarykeys WHERE 0 = 1"},
            {"CONSTRAINTCOLUMNS", "AS ColumnId FROM sys_primarykeys UNION"},
            {"VIEWCONSTRAINTCOLUMNS", "AS ColumnId FROM sys_primarykeys UNION"},
            {"FOREIGNKEYCONSTRAINTS", "'' as DeleteRule FROM sys_foreignkeys"},
            {"FOREIGNKEYS", "ReferencedColumnName,']'), '[]', '') AS ToColumnId FROM sys_foreignkeys"},
            {"VIEWCONSTRAINTS", "AND t.TableType IN ('VIEW'))"},
            {"VIEWFOREIGNKEYS", "ReferencedColumnName,']'), '[]', '') AS ToColumnId FROM sys_foreignkeys"},
        };
        for (String[] f : forms) {
            String out = r.rewriteQuery("select * from ASYS_" + f[0]);
            assertTrue(f[0] + ": " + out, out.startsWith("SELECT ") || out.startsWith("(SELECT "));
            assertTrue(f[0] + ": " + out, out.contains(f[1]));
        }
        assertEquals("SELECT REPLACE(CONCAT('[',CatalogName, '][' ,SchemaName, '][' ,ProcedureName,']'), '[]', '') AS Id,"
                + "ProcedureName, CatalogName, SchemaName FROM sys_procedures", r.rewriteQuery("SELECT * FROM ASYS_PROCEDURES"));
    }

    @Test
    public void leavesOtherTextAndEmptyTypeListsAlone() {
        MetadataQueryRewriter r = rewriter(null, "");
        assertEquals("SELECT * FROM ASYS_TABLES WHERE 1 = 1", r.rewriteQuery("SELECT * FROM ASYS_TABLES WHERE 1 = 1"));
        assertEquals("SELECT * FROM sys_tables", r.rewriteQuery("SELECT * FROM sys_tables"));
        assertFalse(r.rewriteQuery("SELECT * FROM ASYS_TABLES").contains("WHERE"));
        assertFalse(r.rewriteQuery("SELECT * FROM ASYS_VIEWCONSTRAINTS").contains("TableType IN"));
    }
}

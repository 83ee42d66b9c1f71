package j1c.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sqlserver.SqlServerStub;

public class ConnectTest {
    static final String CATALOG = new File("../stubs/base").getAbsolutePath();
    static SqlServerStub server;

    @BeforeClass
    public static void start() throws Exception {
        server = new SqlServerStub(1433, new File(CATALOG, "base.sql"));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void connectsThroughTheCatalogsDba() {
        V7 v7 = new V7();
        v7.connect(CATALOG);
        assertTrue(v7.isConnected());
        assertEquals("localhost", v7.getDba().getField("Server"));
        assertEquals("base", v7.getDba().getField("db"));
        assertEquals("sa", v7.getDba().getField("uid"));
        assertEquals("", v7.getDba().getField("pwd"));
        assertTrue(v7.getDba().getFields().containsKey("Checksum"));
        assertEquals("sc12", v7.getMetaName().get("справочник.товары"));
        assertEquals("Товары", v7.getMetaData().getCatalog("товары").getName());
        v7.close();
        assertFalse(v7.isConnected());
    }

    @Test
    public void connectsWithTypedSettings() {
        V7 v7 = new V7();
        Properties props = new Properties();
        props.setProperty("server", "localhost");
        props.setProperty("base", "base");
        props.setProperty("user", "sa");
        props.setProperty("password", "");
        props.setProperty("port", "1433");
        v7.connect(CATALOG, props);
        assertTrue(v7.isConnected());
        v7.close();
    }

    @Test
    public void catalogWithoutDbaIsRefused() {
        try {
            new V7().connect(new File(CATALOG).getParent());
            fail();
        } catch (ExceptionAPI e) {
            assertTrue(e.getMessage().startsWith("Не удалось получить параметры подключения к базе данных: "));
        }
    }

    @Test
    public void selectReturnsTypedSampleRows() throws Exception {
        V7 v7 = new V7();
        v7.connect(CATALOG);
        V7.ResultSet rs = v7.getRecordSet().executeQuery(
                "select code, $Справочник.Товары.Вес, $Справочник.Товары.Поступил from $Справочник.Товары"
                + " where id = '     4   '");
        assertTrue(rs.next());
        assertEquals("00002", rs.getString(1));
        assertEquals(new BigDecimal("1.000"), rs.getBigDecimal(2));
        assertEquals(java.sql.Types.TIMESTAMP, rs.getMetaData().getColumnType(3));
        assertEquals("2020-01-10", new java.text.SimpleDateFormat("yyyy-MM-dd").format(rs.getDate(3)));
        assertFalse(rs.next());
        v7.close();
    }

    @Test
    public void wrongSqlGivesTheServersMessage() {
        V7 v7 = new V7();
        v7.connect(CATALOG);
        try {
            v7.getRecordSet().executeQuery("select nothing from nowhere");
            fail();
        } catch (ExceptionAPI e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nowhere"));
        } finally {
            v7.close();
        }
    }
}

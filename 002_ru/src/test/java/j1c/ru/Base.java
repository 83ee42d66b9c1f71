package j1c.ru;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import sqlserver.SqlServerStub;

/**
 * Starts the SQL Server stand-in with a fresh copy of the sample base and connects to it through
 * the sample catalog, as a library caller does.
 */
public abstract class Base {
    static final String CATALOG = new File("../stubs/base").getAbsolutePath();
    static SqlServerStub server;
    static V7 v7;

    @BeforeClass
    public static void connect() throws Exception {
        server = new SqlServerStub(1433, new File(CATALOG, "base.sql"));
        v7 = new V7();
        v7.connect(CATALOG);
    }

    @AfterClass
    public static void disconnect() throws Exception {
        v7.close();
        server.close();
    }

    static Date date(String yyyyMMdd) throws ParseException {
        return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd);
    }

    static V7.CatalogReference catalog(String name, String code) {
        return v7.new CatalogManager(name).serchByCode(code, false).get(0);
    }
}

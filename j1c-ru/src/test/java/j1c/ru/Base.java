package j1c.ru;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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

    /** A catalog folder with a copy of the sample 1Cv7.MD, each text replaced by one of the same length. */
    static String metadataCopy(String... replacements) throws IOException {
        File dir = Files.createTempDirectory("md").toFile();
        String text = new String(Files.readAllBytes(new File(CATALOG, "1Cv7.MD").toPath()), "ISO-8859-1");
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(new File(dir, "1Cv7.MD").toPath(), text.getBytes("ISO-8859-1"));
        return dir.getPath();
    }

    static V7.CatalogReference catalog(String name, String code) {
        return v7.new CatalogManager(name).serchByCode(code, false).get(0);
    }
}

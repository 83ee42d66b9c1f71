package j1c.ru;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class V7 {

    private File catalogDataBase;
    private File fileMD;
    private DataBaseAccses dba;
    private Metadatas metaData;
    private Connection cn;

    private _1SSystem _1ssystem;
    
    /**
     * Holds the values of the first row of _1ssystem, read once on construction.
     */
    final class _1SSystem {

        private String dbsign;
        private String dbsetuuid;
        private char snapshper;
        private Date accdate;

        public _1SSystem() {
            // This needs an open connection, so it can only be built after open.
            RecordSet rs = new RecordSet();
            ResultSet result = rs.executeQuery("select * from _1ssystem (nolock)");
            result.next();
            dbsign = result.getString("dbsign");
            dbsetuuid = result.getString("dbsetuuid");
            snapshper = result.getString("snapshper").charAt(0);
            accdate = result.getDate("accdate");
        }

        public String getDbsign() {
            return dbsign;
        }

        public String getDbsetuuid() {
            return dbsetuuid;
        }

        public char getSnapshper() {
            return snapshper;
        }

        public Date getAccdate() {
            return accdate;
        }
    }
    
    private HashMap<String, String> metaName;

    private void initMetaName() {
        if (metaName == null) {
            metaName = new HashMap<String, String>();
        }
        // Clearing makes a repeated open rebuild the map from the current metadata only.
        metaName.clear();

        putMetaName("ПустойИД", "'     0   '");
        putMetaName("ПустойИД13", "'   0     0   '");

        Metadatas.Constanta constanta;
        List<Metadatas.Constanta> constants = metaData.selectTypes("Константа.*");
        for (Iterator<Metadatas.Constanta> constantsIterator = constants.iterator(); constantsIterator.hasNext();) {
            constanta = constantsIterator.next();
            putMetaName("Константа." + constanta.getName(), "" + constanta.getId());
            if (constanta.isPeriodical) {
                // The alias is built from the id, e.g. id 25 gives "c25_vv", so each subquery has
                // its own alias when several are spliced into one statement.
                final String v_table = "c" + constanta.getId() + "_vv";
                // The fragment keeps arg2_vv as a bare name, so wherever it is inserted that name
                // must resolve to a value comparable with the date column. Top 1 over date, time,
                // docid, row_id descending picks the latest value on or before that date.
                putMetaName("ПоследнееЗначение.Константа." + constanta.getName(), "(select top 1 " + v_table + ".value "
                        + "from _1sconst as " + v_table + " (nolock) "
                        + "where " + v_table + ".id = " + constanta.getId() + " and " + v_table + ".objid = '" + "     0   " + "' and " + v_table + ".date <= " + "arg2_vv "
                        + "order by " + v_table + ".date desc, " + v_table + ".time desc, " + v_table + ".docid desc, " + v_table + ".row_id desc)");
                // This keeps the same filter and ordering as the value subquery, so the value and
                // its type come from the same row.
                putMetaName("ПоследнееЗначениеТип.Константа." + constanta.getName(), "(select top 1 " + v_table + ".tvalue "
                        + "from _1sconst as " + v_table + " (nolock) "
                        + "where " + v_table + ".id = " + constanta.getId() + " and " + v_table + ".objid = '" + "     0   " + "' and " + v_table + ".date <= " + "arg2_vv "
                        + "order by " + v_table + ".date desc, " + v_table + ".time desc, " + v_table + ".docid desc, " + v_table + ".row_id desc)");
            }
        }

        List<Metadatas.Enumeration> enums = metaData.selectTypes("Перечисление.*");
        Metadatas.Enumeration enumeration;
        Metadatas.Reference property;
        List<Metadatas.Reference> propertyList;
        for (Iterator<Metadatas.Enumeration> enumsIterator = enums.iterator(); enumsIterator.hasNext();) {
            enumeration = enumsIterator.next();
            putMetaName("Перечисление." + enumeration.getName(), "" + enumeration.getId());
            // The Russian and English keys map to the same quoted id, so either spelling works.
            putMetaName("ВидПеречисления36." + enumeration.getName(), "'" + enumeration.getId36() + "'");
            putMetaName("EnumKind36." + enumeration.getName(), "'" + enumeration.getId36() + "'");
            propertyList = enumeration.getPropertys();
            for (Iterator<Metadatas.Reference> propertyIterator = propertyList.iterator(); propertyIterator.hasNext();) {
                property = propertyIterator.next();
                // Enum values are stored unquoted, unlike the quoted kind ids above.
                putMetaName("Перечисление." + enumeration.getName() + "." + property.getName(), property.getId36());
            }
        }

        Metadatas.CommonProperty commonProperty;
        List<Metadatas.CommonProperty> commonPropertys = metaData.selectTypes("ОбщийРеквизит.*");
        // common properties not used for selection are added to every document
        ArrayList<Metadatas.CommonProperty> psevdoCommonPropperty = new ArrayList<Metadatas.CommonProperty>();
        for (Iterator<Metadatas.CommonProperty> commonPropsIterator = commonPropertys.iterator(); commonPropsIterator.hasNext();) {
            commonProperty = commonPropsIterator.next();
            if (commonProperty.isSelection) {
                putMetaName("ОбщийРеквизит." + commonProperty.getName(), "sp" + commonProperty.getId());
                // Properties of type Undefine also get a type column, e.g. id 12 gives "sp12" and
                // "tsp12".
                if (commonProperty.type instanceof Metadatas.Undefine) {
                    putMetaName("ОбщийРеквизитТип." + commonProperty.getName(), "tsp" + commonProperty.getId());
                }
            } else {
                // This list must be complete before the document loop, which copies each entry
                // into every document.
                psevdoCommonPropperty.add(commonProperty);
            }
        }

        Metadatas.Catalog catalog;
        List<Metadatas.Catalog> catalogs = metaData.selectTypes("Справочник.*");
        for (Iterator<Metadatas.Catalog> catalogsIterator = catalogs.iterator(); catalogsIterator.hasNext();) {
            catalog = catalogsIterator.next();
            putMetaName("Справочник." + catalog.getName(), "sc" + catalog.getId());
            putMetaName("ВидСправочника36." + catalog.getName(), "'" + catalog.getId36() + "'");
            putMetaName("ReferenceKind36." + catalog.getName(), "'" + catalog.getId36() + "'");
            Metadatas.Property property2;
            List<Metadatas.Property> propertyList2 = catalog.getPropertys();
            for (Iterator<Metadatas.Property> propertyIterator2 = propertyList2.iterator(); propertyIterator2.hasNext();) {
                property2 = propertyIterator2.next();
                // Periodical properties get a history id and the two subqueries, and never a
                // "Справочник.X.Y" column key.
                if (property2.isPeriodical) {
                    putMetaName("ИсторияРеквизита." + catalog.getName() + "." + property2.getName(), "" + property2.getId());
                    final String v_table = "c" + property2.getId() + "_vv";
                    // Unlike the constant subqueries, objid is bound to arg1_vv, which must
                    // resolve to the catalog element being read.
                    putMetaName("ПоследнееЗначение." + catalog.getName() + "." + property2.getName(), "(select top 1 " + v_table + ".value "
                            + "from _1sconst as " + v_table + " (nolock) "
                            + "where " + v_table + ".id = " + property2.getId() + " and " + v_table + ".objid = " + "arg1_vv and " + v_table + ".date <= " + "arg2_vv "
                            + "order by " + v_table + ".date desc, " + v_table + ".time desc, " + v_table + ".docid desc, " + v_table + ".row_id desc)");
                    putMetaName("ПоследнееЗначениеТип." + catalog.getName() + "." + property2.getName(), "(select top 1 " + v_table + ".tvalue "
                            + "from _1sconst as " + v_table + " (nolock) "
                            + "where " + v_table + ".id = " + property2.getId() + " and " + v_table + ".objid = " + "arg1_vv and " + v_table + ".date <= " + "arg2_vv "
                            + "order by " + v_table + ".date desc, " + v_table + ".time desc, " + v_table + ".docid desc, " + v_table + ".row_id desc)");
                } else {
                    putMetaName("Справочник." + catalog.getName() + "." + property2.getName(), "sp" + property2.getId());
                }
            }
        }

        Metadatas.Document doc;
        List<Metadatas.Document> docs = metaData.selectTypes("Документ.*");
        for (Iterator<Metadatas.Document> docsIterator = docs.iterator(); docsIterator.hasNext();) {
            doc = docsIterator.next();
            putMetaName("Документ." + doc.getName(), "dh" + doc.getId());
            putMetaName("ВидДокумента." + doc.getName(), "" + doc.getId());
            putMetaName("DocumentKind." + doc.getName(), "" + doc.getId());
            putMetaName("ВидДокумента36." + doc.getName(), "'" + doc.getId36() + "'");
            putMetaName("DocumentKind36." + doc.getName(), "'" + doc.getId36() + "'");
            
            Metadatas.Qualifier property3;
            List<Metadatas.Qualifier> properties;
            Metadatas.TableProperty property4;
            List<Metadatas.TableProperty> details;

            for (Iterator<Metadatas.CommonProperty> pseudoIterator = psevdoCommonPropperty.iterator(); pseudoIterator.hasNext();) {
                Metadatas.CommonProperty pseudoProperty = pseudoIterator.next();
                // Non-selection common properties are registered under each document name as
                // header columns.
                putMetaName("Документ." + doc.getName() + "." + pseudoProperty.getName(), "sp" + pseudoProperty.getId());
                if (pseudoProperty.type instanceof Metadatas.Undefine) {
                    putMetaName("Документ." + doc.getName() + "." + pseudoProperty.getName() + "Тип", "tsp" + pseudoProperty.getId());
                }
            }

            properties = doc.getPropertys();
            for (Iterator<Metadatas.Qualifier> qualifierIterator = properties.iterator(); qualifierIterator.hasNext();) {
                property3 = qualifierIterator.next();
                putMetaName("Документ." + doc.getName() + "." + property3.getName(), "sp" + property3.getId());
                if (property3.type instanceof Metadatas.Undefine) {
                    putMetaName("Документ." + doc.getName() + "." + property3.getName() + "Тип", "tsp" + property3.getId());
                }
            }
            // "dh" keys name the header table and "dt" keys name the line table of the same
            // document id.
            putMetaName("ДокументСтроки." + doc.getName(), "dt" + doc.getId());
            details = doc.getDetail();
            for (Iterator<Metadatas.TableProperty> tablePropertyIterator = details.iterator(); tablePropertyIterator.hasNext();) {
                property4 = tablePropertyIterator.next();
                putMetaName("ДокументСтроки." + doc.getName() + "." + property4.getName(), "sp" + property4.getId());
                if (property4.type instanceof Metadatas.Undefine) {
                    putMetaName("ДокументСтроки." + doc.getName() + "." + property4.getName() + "Тип", "tsp" + property4.getId());
                }
            }
        }
    }
    
    private void open(String catalog, Properties props) {
        // These are reset first so that metadata from an earlier open is not kept when this one
        // throws.
        catalogDataBase = null;
        fileMD = null;
        metaData = null;

        catalogDataBase = new File(catalog);
        try {
            // Loading the jTDS class registers the driver with DriverManager before getConnection
            // is called.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new ExceptionAdapter(e);
        }

        String server = props.getProperty("server");
        // "host\instance" selects a named SQL Server instance
        String[] namedInstance = server.split("\\\\");
        if (namedInstance.length > 1) {
            
            server = namedInstance[0];
            // The instance name goes to the driver as a property, and the host part alone goes
            // into the URL.
            props.put("instance", namedInstance[1]);
        }
        String base = props.getProperty("base");
        // The port falls back to 1433 only when "port" is absent, so a named instance still gets a
        // port in the URL.
        String port = props.getProperty("port", "1433");
        // These puts, and the "instance" put above, change the caller's Properties object.
        props.put("tds", "8.0");
        props.put("lastUpdateCount", "true");
        String cs = String.format("jdbc:jtds:sqlserver://%1$s:%2$s/%3$s", server, port, base);
        try {
            cn = DriverManager.getConnection(cs, props);
        } catch (SQLException e) {
            throw new ExceptionAPI(e.getMessage());
        }

        if (!catalogDataBase.isDirectory()) {
            throw new ExceptionAPI("Путь '" + catalog + "' не является каталогом");
        }

        fileMD = new File(catalog + File.separator + "1Cv7.MD");
        if (!fileMD.exists()) {
            throw new ExceptionAPI("Не найден файл '" + fileMD.getAbsolutePath() + "'");
        }

        metaData = new Metadatas();
        synchronized (metaData) {
            if (!metaData.open(fileMD.getAbsolutePath())) {
                throw new ExceptionAPI("Не удалось прочитать метаданные конфигурации");
            }

            // The back reference is set only after the metadata file has been read.
            metaData.v7 = this;
        }

        // This must run after metaData is assigned, because every key is built from it.
        initMetaName();
    }
    
    /**
     * Открыть каталог подключения и прочитать данные для конфигурации
     * @param catalogName
     *          - Имя каталога подключения
     */
    public void connect(String catalogName) {
        dba = new DataBaseAccses();
        try {
            // The .DBA file supplies the server, db, uid and pwd fields read below.
            dba.open(catalogName + File.separator + "1Cv7.DBA");
        } catch (Exception e) {
            throw new ExceptionAPI("Не удалось получить параметры подключения к базе данных: " + e.getMessage());
        }
        
        Properties props = new Properties();

        props.setProperty("server", dba.getField("server"));
        props.setProperty("base", dba.getField("db"));
        props.setProperty("user", dba.getField("uid"));
        props.setProperty("password", dba.getField("pwd"));

        open(catalogName, props);
        // Only this overload reads _1ssystem, and it does so after the connection is open.
        _1ssystem = new _1SSystem();
    }
    
    /**
     * The caller must supply "server" and "base". "port" is optional. open adds driver keys to
     * these props.
     */
    public void connect(String catalogName, Properties props) {
        open(catalogName, props);
    }
    
    /**
     * Создает новый набор записей
     */
    public RecordSet getRecordSet() {
        return new RecordSet();
    }
    
    public void close() {
        catalogDataBase = null;
        fileMD = null;
        metaData = null;
        dba = null;
        try {
            // Fields are cleared before the close call, so they stay cleared even when it throws.
            cn.close();
        } catch (SQLException e) {
            throw new ExceptionAdapter(e);
        }
    }

    public abstract class Manager {

        final Metadatas.Reference metaObject;

        /**
         * The reference is assigned first and then checked, so no Manager ever exists with null
         * metadata.
         */
        Manager(Metadatas.Reference metaObject) {
            this.metaObject = metaObject;
            if (this.metaObject == null) {
                throw new ExceptionAPI("Не удалось создать объект - попытка создания объекта с неизвестными метаданными");
            }
        }

        /**
         * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
         * assignment.
         */
        public <T extends Metadatas.Reference> T getMetaObject() {
            return (T) metaObject;
        }

    }

}

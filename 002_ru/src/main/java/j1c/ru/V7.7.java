package j1c.ru;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the metadata that every inner manager and reference resolves names against. Those classes
 * need an enclosing instance to be created.
 */
public class V7 {
    private Metadatas metaData;
    
    /**
     * Пустая ссылка на справочник
     */

    public final class NullCatalogReference extends CatalogReference implements Null {
        
        public NullCatalogReference(Metadatas.Reference metaObject) {
            // The empty reference is built on a fixed padded id. Its toString returns an empty
            // string, so it prints as blank.
            super("     0   ", metaObject);
        }

        @Override
        public String toString() {
            return "";
        }
    }
    
    /**
     * Общий интерфейс для CatalogObject и CatalogReference
     */

    public interface Catalog {

        /**
         * Значение пометки удаления элемента справочника
         */

        boolean isMark();

        /**
         * Возвращает значение произвольного атрибута справочника
         * @param name - мнемоника атрибута
         */

        Object getAttribute(String name);

        /**
         * Возвращает значение стандартного атрибута справочника по индексу
         * @param index - индекс стандартного атрибута справочника
         */

        Object getAttribute(int index);

        /**
         * Присваивает значение реквизиту справочника <code>Дата</code>
         * @param value
         */

        void setDate(Date value);

        /**
         * Владелец подчиненного справочника
         */

        CatalogReference getOwner();

        /**
         * Родитель иерархического справочника
         */

        CatalogReference getParent();
        
        /**
         * Возвращает <code>true</code> для групп справочника
         */

        boolean isFolder();

        /**
         * Код справочника
         */

        String getCode();

        /**
         * Наименование справочника
         */

        String getName();
    }
    
    /**
     * Общий интерфейс для DocumentObject и DocumentReference
     */

    public interface Document {

        /**
         * Возвращает пометку удаления объекта
         */

        boolean isMark();

        /**
         * Номер документа
         */

        String getNumber();

        /**
         * Дата документа
         */

        Date getDate();

        /**
         * Значение произвольного атрибута документа
         * @param name - мнемоника атрибута документа
         */

        Object getAttribute(String name);

        /**
         * Положение документа в <code>Position</code>
         */

        Position getPosition();

        /**
         * Возвращает признак закрытия документа
         */

        boolean isClosed();
    }
    
    /**
     * Менеджер справочника, например:
     * <code>V7.CatalogManager manager = v7.new CatalogManager("xxx");</code>
     */

    public final class CatalogManager extends Manager {
        private CatalogReference parent;
        private CatalogReference owner;
        
        /**
         * Создает менеджер справочника
         * @param name - символьное имя справочника
         */

        public CatalogManager(String name) {
            super(V7.this.metaData.getCatalog(name));
            // Both filters start as empty references of this catalog rather than null. Where a
            // filter applies, selectRefs therefore matches rows with the empty parent or owner
            // until another value is set.
            parent = new NullCatalogReference(getMetaObject());
            owner = new NullCatalogReference(getMetaObject());
        }
        
        /**
         * Установка родителя для фильтрации справочника.
         * Для одноуровневых справочников родитель не устанавливается.
         * @param parent - группа справочника
         */

        public void setParent(CatalogReference parent) {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            if (meta.getCountLevel() == 1) {
                throw new ExceptionAPI("Справочник '"+meta.toString()+"' является одноуровневым");
            }
            // The level check runs first, so a single-level catalog is rejected whatever is
            // passed. After that, parent is dereferenced and must not be null.
            if (!parent.isFolder()) {
                throw new ExceptionAPI("Элемент '"+parent+"' не является группой");
            }
            this.parent = parent;
        }
        
        /**
         * Установка владельца подчинённого справочника.
         * @param owner
         */

        public void setOwner(CatalogReference owner) {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            if (meta.getOwner() == null) {
                throw new ExceptionAPI("Справочник '"+meta.toString()+"' не является подчиненным");
            }
            // The owner itself is not checked and null is accepted. With a null owner, selectRefs
            // leaves out the owner condition.
            this.owner = owner;
        }
        
        /**
         * Возвращает все имеющиеся элементы справочника
         * с учетом фильтров по родителю и владельцу
         */

        public List<CatalogReference> selectRefs() {
            RecordSet rs = new RecordSet();
            ArrayList<CatalogReference> sample = new ArrayList<>();
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            String query = "select t.id from $Справочник." + metaObject.getName() + " as t with (nolock)";
            ArrayList<String> conditions = new ArrayList<>();
            if (meta.getCountLevel()>1 && parent!=null) {
                conditions.add("t.parentid=:parent");
                rs.setParameter("parent", parent);
            }
            if (meta.getOwner()!=null && owner!=null) {
                conditions.add("t.parentext=:owner");
                rs.setParameter("owner", owner);
            }
            // Conditions follow a single "where" and are joined with "and". With both set, the
            // tail reads "where t.parentid=:parent and t.parentext=:owner". With none, every row
            // of the catalog is returned.
            if (conditions.size()>0) {
                query += "\nwhere ";
                for (Iterator<String> counter=conditions.iterator();counter.hasNext();) {
                    query += counter.next();
                    if (counter.hasNext()) query+="\n and ";
                }
            }
            ResultSet resultQuery = rs.executeQuery(query);
            while (resultQuery.next()) {
                CatalogReference v = (CatalogReference) resultQuery.getRef(1,metaObject);
                sample.add(v);
            }
            // The returned list is unmodifiable; callers must copy it before changing it.
            return Collections.unmodifiableList(sample);
        }
        
        /**
         * Поиск ссылок по каталогу по коду
         * @param code - код элемента справочника
         * @param mode - поиск с учетом родителя и владельца
         * @throws <code>ExceptionAPI</code>
         */

        public List<CatalogReference> serchByCode(String code, boolean mode) {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            // Searching by code is allowed only for catalogs whose code length is non-zero.
            if (meta.lengthCode == 0) {
                throw new ExceptionAPI("Справочник не имеет кода");
            }
            return serchByCodeName("code", code, mode);
        }
        
        /**
         * Поиск по коду, либо по наименованию
         * @param field - имя поля code / descr
         * @param value - значение поля
         * @param modeSubmission - поиск с учетом родителя и владельца
         */

        private List<CatalogReference> serchByCodeName(String field, String value, boolean modeSubmission) {
            RecordSet rs = new RecordSet();
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            ArrayList<CatalogReference> sample = new ArrayList<>();
            // The value is matched with like, so SQL wildcards in it take effect. The field is
            // placed into the text as is and must be a column name such as code or descr.
            String query = "select id from $Справочник."+metaObject.getName()+" (nolock) where "+field+" like :value";
            rs.setParameter("value", value);
            ArrayList<String> conditions = new ArrayList<>();
            // The base query already has a where clause, so each extra condition gets an "and"
            // prefix. The current parent and owner are bound here even when they are still the
            // empty references.
            if (modeSubmission) {
                if (meta.getCountLevel() > 1) {
                    conditions.add("parentid = :parent");
                    rs.setParameter("parent", parent);
                }
                if (meta.getOwner()!=null) {
                    conditions.add("parentext = :owner");
                    rs.setParameter("owner", owner);
                }
                for (Iterator<String> iterator = conditions.iterator(); iterator.hasNext();)  {
                    query +=" and "+iterator.next();
                }
            }
            ResultSet result = rs.executeQuery(query);
            while (result.next()) {
                CatalogReference v = (CatalogReference) result.getRef(1, metaObject);
                sample.add(v);
            }
            return Collections.unmodifiableList(sample);
        }
        
        public List<CatalogReference> serchByName(String name, boolean modeSubmission) {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            // The same rule as for codes applies: a catalog with a name length of zero cannot be
            // searched by name.
            if (meta.getLengthName() == 0) {
                throw new ExceptionAPI("Справочник не имеет наименования");
            }
            return serchByCodeName("descr", name, modeSubmission);
        }
        
        /**
         * Создает новый <code>CatalogObject</code> указанного типа метаданных.
         */

        public CatalogObject newObject() {
            return new CatalogObject(metaObject);
        }
    }
    
    /**
     * Ссылка на документ.
     */

    public class DocumentReference extends Ref implements Document {
        DocumentReference(String id, Metadatas.Reference metaObject) {
            super(id, metaObject);
        }
        
        public List<DocumentString> getRows() {
            ArrayList<DocumentString> rows = new ArrayList<>();
            // When the metadata has no tabular part, no query is run and an empty list is
            // returned.
            if (((Metadatas.Document) getMetaObject()).getDetail().size()==0) {
                return rows;
            }
            RecordSet rs = new RecordSet();
            rs.setParameter("iddoc", this);
            ResultSet result = rs.executeQuery("select * from $ДокументСтроки."+getMetaObject().getName()+" (nolock) where iddoc=:iddoc");
            while (result.next()) {
                DocumentString row = new DocumentString((Metadatas.Document) getMetaObject());
                row.readAttributes(result);
                rows.add(row);
            }
            return java.util.Collections.unmodifiableList(rows);
        }
        
        /**
         * Получить значение реквизита документа.
         * @param name - мнемоника реквизита документа.
         * @return объект реквизита.
         */

        @Override
        public Object getAttribute(String name) {
            RecordSet rs = new RecordSet();
            Metadatas.Document meta = (Metadatas.Document) getMetaObject();
            Metadatas.Qualifier property = meta.getProperty(name);
            rs.setParameter("id", this);
            String query;
            // Attributes of this document type are looked up before common attributes with the
            // same name. A name unknown to both throws.
            if (property == null) {
                // Если реквизит не найден в метаданных документа,
                // ищем его среди общих реквизитов
                property = V7.this.metaData.getCommonProperty(name);
                if (property == null) {
                    throw new ExceptionAPI("Неизвестное имя атрибута");
                }
                // Common attributes marked as selection are read from the journal table; all
                // others come from the document's header table.
                if (((Metadatas.CommonProperty)property).isSelection()) {
                    query = "select *  from _1sjourn (nolock) where iddoc=:id";
                }
                else {
                    query = "select * from $Документ."+meta.getName()+" (nolock) where iddoc=:id";
                }
            }
            else {
                // Реквизит найден в метаданных документа
                query = "select * from $Документ."+meta.getName()+" (nolock) where iddoc=:id";
            }
            ResultSet result = rs.executeQuery(query);
            result.next();
            // Columns are named "sp" followed by the attribute's metadata id.
            return result.getRef("sp"+property.getId(),property);
        }
        
        /**
         * Значение пометки удаления документа.
         */

        @Override
        public boolean isMark() {
            // не поддерживается
            return false;
        }
        
        /**
         * Дата документа.
         */

        @Override
        public Date getDate() {
            RecordSet rs = new RecordSet();
            String query = "select date_time_iddoc from _1sjourn with (nolock) where iddoc=:id";
            rs.setParameter("id", this);
            ResultSet result = rs.executeQuery(query);
            result.next();
            // date_time_iddoc holds more than the date, as toString takes only its first eight
            // characters; Position extracts the date from it.
            return new Position(result.getString(1)).getDate();
        }
        
        /**
         * Номер документа.
         */

        @Override
        public String getNumber() {
            RecordSet rs = new RecordSet();
            String query = "select docno from _1sjourn with (nolock) where iddoc=:id";
            rs.setParameter("id", this);
            ResultSet result = rs.executeQuery(query);
            result.next();
            return result.getString(1);
        }
        
        /**
         * Возвращает ссылку на бухгалтерскую операцию документа
         */

        public OperationReference getOperation() {
            Metadatas.Document meta = (Metadatas.Document) getMetaObject();
            if (!meta.isAccountingRecording()) {
                throw new ExceptionAPI("Документ не принадлежит бухгалтерскому учету");
            }
            // The operation reference uses the document's own id.
            return new OperationReference(getId());
        }
        
        /**
         * Строковое представление ссылки <code>DocumentReference</code>. Например
         * "Приходная накладная 0001 (25.11.2002)"
         *
         * @return Строковое представление <code>DocumentReference</code>.
         */

        @Override
        public String toString() {
            // Builds "number (dd.mm.yyyy)" from the journal. SQL Server style 104 formats the
            // first eight characters of date_time_iddoc as day.month.year, and the number is
            // right-trimmed.
            String query =
                "select rtrim(j.docno)+' ('+convert(varchar(10),cast (left(j.date_time_iddoc,8) as datetime),104)+')' as str\n" +
                "from _1sjourn as j with (nolock)\n" +
                "where j.iddoc=:id";
            RecordSet rs = V7.this.getRecordSet();
            rs.setParameter("id", this);
            ResultSet result = rs.executeQuery(query);
            // A blank synonym falls back to the metadata name.
            String name = getMetaObject().getSynonym();
            if (name.trim().length()==0) {
                name = getMetaObject().getName();
            }
            // A missing journal row gives a placeholder containing the id instead of throwing.
            if (result.next()) {
                return name+" "+result.getString(1);
            }
            else {
               return "<Объект не найден>("+getId()+")";

            }
        }
        
        /**
        * Положение документа в 1С.
        *
         * @return <code>Position</code>.
         */

        @Override
        public Position getPosition() {
            return new Position(this,0);
        }

        public DocumentObject getObj() {
            // The returned object is tied to this reference through setRef.
            DocumentObject doc = new DocumentObject(getMetaObject());
            doc.setRef(this);
            return doc;
        }
        
        /**
         * Возвращает признак закрытия документа
         */

        @Override
        public boolean isClosed() {
            RecordSet rs = new RecordSet();
            String query = "select t.closed from _1sjourn as t with (nolock) where iddoc=:id";
            rs.setParameter("id", this);
            ResultSet result = rs.executeQuery(query);
            result.next();
            return result.getBoolean(1);
        }

        @Override
        String getTypeId() {
            return "O1";
        }

        @Override
        String getVidId() {
            // Renders the metadata id in base 36, upper-cased and right-aligned to four characters
            // with spaces. For example, id 100 gives "2S" and then "  2S".
            return String.format("%1$4S", Integer.toString(getMetaObject().getId(),36));
        }
    }
    
    /**
     * Менеджер документа, например:
     * <code>V7.DocumentManager manager = v7.new DocumentManager("xxx");</code>
     */

    public class DocumentManager extends Manager {
        /**
         * Создает менеджер документа
         * @param name - символьное имя документа
         */

        public DocumentManager(String name) {
            super(V7.this.metaData.getDocument(name));
        }
        
        /**
         * Создает новый <code>DocumentObject</code> указанного типа метаданных.
         */

        public DocumentObject newObject() {
            DocumentObject obj = new DocumentObject(metaObject);
            // Unlike the catalog manager, this one calls newObject on the created document before
            // returning it.
            obj.newObject();
            return obj;
        }
        
        /**
         * Поиск документов по коду
         * @param code - код документа
         * @param date - любое значение для определения периода документов
         */

        public List<DocumentReference> serchByCode(String code, Date date) {
            RecordSet rs = new RecordSet();
            Metadatas.Document meta = (Metadatas.Document) getMetaObject();
            int period = meta.getPeriodicalCode();
            
            Calendar cal = Calendar.getInstance();
            // The date must not be null, even for periodicity 0, because it is read before the
            // periodicity is checked.
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Months are zero-based, so quartal runs from 0 to 3. For May (month 4) it is 1, and
            // the quarter starts at month 3, April.
            int quartal = (int)(month / 3);
            // Clearing drops the time of day and every other field, so each bound set below starts
            // at midnight on the first day of its period, in the default time zone.
            cal.clear();
            
            String query;
            // Periodicity 0 searches all dates, 1 a year, 2 a quarter, 3 a month and 4 a day; any
            // other value throws. For a date of 17 May 2024 the ranges are [2024-01-01,
            // 2025-01-01), [2024-04-01, 2024-07-01), [2024-05-01, 2024-06-01) and [2024-05-17,
            // 2024-05-18). The lower bound is inclusive and the upper exclusive.
            switch (period) {
                case 0:
                    query = "select j.iddoc from _1sjourn as j with (nolock)\n" +
                                "where j.iddocdef=:doctype and j.docno like :code";
                    break;
                case 1:
                    query = "select j.iddoc from _1sjourn as j with (nolock)\n" +
                                "where iddocdef=:doctype and j.docno like :code\n" +
                                "and j.date_time_iddoc >=:from and j.date_time_iddoc<:to";
                    cal.set(Calendar.YEAR, year);
                    rs.setParameter("from",cal.getTime());
                    cal.roll(Calendar.YEAR,1);
                    rs.setParameter("to",cal.getTime());
                    break;
                case 2:
                    query = "select j.iddoc from _1sjourn as j with (nolock)\n" +
                                "where iddocdef=:doctype and j.docno like :code\n" +
                                "and j.date_time_iddoc >=:from and j.date_time_iddoc<:to";
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH,quartal*3);
                    rs.setParameter("from",cal.getTime());
                    cal.add(Calendar.MONTH,3);
                    rs.setParameter("to",cal.getTime());
                    break;
                case 3:
                    query = "select j.iddoc from _1sjourn as j with (nolock)\n" +
                                "where iddocdef=:doctype and j.docno like :code\n" +
                                "and j.date_time_iddoc >=:from and j.date_time_iddoc<:to";
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH,month);
                    rs.setParameter("from",cal.getTime());
                    cal.add(Calendar.MONTH,1);
                    rs.setParameter("to",cal.getTime());
                    break;
                case 4:
                    query = "select j.iddoc from _1sjourn as j with (nolock)\n" +
                                "where iddocdef=:doctype and j.docno like :code\n" +
                                "and j.date_time_iddoc >=:from and j.date_time_iddoc<:to";
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    rs.setParameter("from",cal.getTime());
                    cal.add(Calendar.DAY_OF_MONTH,1);
                    rs.setParameter("to",cal.getTime());
                    break;
                default:
                    throw new ExceptionAPI("Неожиданная периодичность документа");
            }
            rs.setParameter("doctype", meta.getId());
            rs.setParameter("code", code);
            List<DocumentReference> list = new ArrayList<>();
            ResultSet result = rs.executeQuery(query);
            while (result.next()) {
                list.add((DocumentReference)result.getRef(1, meta));
            }
            return Collections.unmodifiableList(list);
        }
        
        public List<DocumentReference> selectRefs() {
            try {
                // 1 January 1753 is the earliest value SQL Server's datetime type accepts, and the
                // range ends now. ParseException is a checked exception, which is why it is
                // wrapped, even though this fixed string always parses.
                Date from = new SimpleDateFormat("yyyyMMdd").parse("17530101");
                Date to = Calendar.getInstance().getTime();
                return selectObjects(from, to);
            }
            catch (ParseException e) {
                throw new ExceptionAdapter(e);
            }
        }
        
        public List<DocumentReference> selectObjects(Date from, Date to) {
            RecordSet rs = new RecordSet();
            ArrayList<DocumentReference> sample = new ArrayList<>();
            String query = "select t.iddoc as iddoc from $Документ." + metaObject.getName() + " as t with (nolock)\n"+
                    "inner join _1sjourn as j with (nolock) on j.iddoc=t.iddoc\n" +
                    "where j.date_time_iddoc > :from and j.date_time_iddoc < :to~";
            rs.setParameter("from", from);
            rs.setParameter("to", to);
            ResultSet result = rs.executeQuery(query);
            while (result.next()) {
                DocumentReference v = (DocumentReference) result.getRef("iddoc",metaObject);
                sample.add(v);
            }
            return Collections.unmodifiableList(sample);
        }
    }
}

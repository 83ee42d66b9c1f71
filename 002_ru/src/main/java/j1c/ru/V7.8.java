package j1c.ru;
import java.util.Calendar;
import java.util.Date;

public class V7 {


    public class CatalogReference extends Ref implements Catalog {

        RecordSet rs = new RecordSet();

        private Date date = Calendar.getInstance().getTime();

        @Override
        public String toString() {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();

            // rs is shared by every method of this reference, so each query binds :id again just
            // before it runs.
            rs.setParameter("id", this);

            ResultSet result = rs.executeQuery("exec _1sp_SC" + getMetaObject().getId() + "_ByID :id");

            if (result.next()) {
                // Presentation 0 shows the code and 1 shows the name; any other value gives an
                // empty string. getCode and getName each run their own query.
                switch (meta.getPresentation()) {
                    case 0:
                        return getCode();
                    case 1:
                        return getName();
                }
            } else {
                return "<Объект не найден>(" + getId() + ")";
            }

            return "";
        }

        CatalogReference(String id, Metadatas.Reference metaObject) {
            super(id, metaObject);
        }

        public CatalogObject getObj() {
            CatalogObject obj = new CatalogObject(getMetaObject());
            obj.setRef(this);
            return obj;
        }

        public String getCode() {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            String query;

            // A zero code length means the catalog has no codes, so the query is skipped.
            if (meta.getLengthCode() == 0) {
                return "";
            } else {
                query = "exec _1sp_SC" + getMetaObject().getId() + "_ByID :id";
            }

            rs.setParameter("id", this);

            ResultSet result = rs.executeQuery(query);
            if (result.next()) {
                return result.getString("code").trim();
            }

            return "";
        }

        public String getName() {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            String query;

            // A zero name length means the catalog has no names, so the query is skipped.
            if (meta.getLengthName() == 0) {
                return "";
            } else {
                query = "exec _1sp_SC" + getMetaObject().getId() + "_ByID :id";
            }

            rs.setParameter("id", this);

            ResultSet result = rs.executeQuery(query);
            if (result.next()) {
                return result.getString("descr").trim();
            }
            return "";
        }

        public boolean isFolder() {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            String query;

            // A single-level catalog has no folders, so the answer is false without querying.
            if (meta.getCountLevel() == 1) {
                return false;
            } else {
                query = "exec _1sp_SC" + getMetaObject().getId() + "_ByID :id";
            }

            rs.setParameter("id", this);

            ResultSet result = rs.executeQuery(query);

            if (result.next()) {
                if (result.getInt("isfolder") == 1) {
                    return true;
                }
                return false;
            }

            return false;
        }

        public boolean isMark() {
            String query = "exec _1sp_SC" + getMetaObject().getId() + "_ByID :id";

            rs.setParameter("id", this);

            ResultSet result = rs.executeQuery(query);

            if (result.next()) {
                if (result.getInt("ismark") == 1) {
                    return true;
                }
                return false;
            }

            return false;
        }

        public CatalogReference getParent() {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            String query;

            // A single-level catalog has no parents, so a null reference is returned without a
            // query.
            if (meta.getCountLevel() == 1) {
                return new NullCatalogReference(getMetaObject());
            } else {
                query = "exec _1sp_SC" + getMetaObject().getId() + "_ByID :id";
            }

            rs.setParameter("id", this);

            ResultSet result = rs.executeQuery(query);

            if (result.next()) {
                return (CatalogReference) result.getRef("parentid", getMetaObject());
            }

            return new NullCatalogReference(getMetaObject());
        }

        public CatalogReference getOwner() {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            String query;

            // A catalog with no owner in its metadata gets a null reference. Otherwise the owner
            // is read from parentext.
            if (meta.getOwner() == null) {
                return new NullCatalogReference(getMetaObject());
            } else {

                query = "exec _1sp_SC" + getMetaObject().getId() + "_ByID :id";
            }

            rs.setParameter("id", this);

            ResultSet result = rs.executeQuery(query);

            if (result.next()) {
                return (CatalogReference) result.getRef("parentext", getMetaObject());
            }

            return new NullCatalogReference(getMetaObject());
        }

        public Object getAttribute(String name, Date date) {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            Metadatas.Property property = meta.getProperty(name);

            if (property == null) {
                throw new ExceptionAPI("Неизвестное '" + name + "' имя свойства");
            }

            if (!property.isPeriodical) {
                throw new ExceptionAPI("Свойство '" + name + "' не периодическое");
            }

            rs.setParameter("id", this);

            // This overload reads a periodical value at the given date and ignores the date field.
            // Non-periodical properties are rejected.
            String query = "select $ПоследнееЗначение." + getMetaObject().name + "." + name + "(:id,:date)";
            rs.setParameter("date", date);

            ResultSet result = rs.executeQuery(query);

            if (result.next()) {
                return result.getRef(1, property);
            }

            return property.NullValue();
        }

        @Override
        public Object getAttribute(int index) {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();
            return getAttribute(meta.getProperty(index).getName());
        }

        @Override
        public Object getAttribute(String name) {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();

            Metadatas.Property property = meta.getProperty(name);

            if (property == null) {
                throw new ExceptionAPI("Неизвестное имя свойства '" + name + "'");
            }

            // The date field starts as the creation time. Only setDate(null) can make periodical
            // properties fail here.
            if (property.isPeriodical && date == null) {
                throw new ExceptionAPI("Свойство <" + name + "> периодическое и не установлена текущая дата периодических реквизитов");
            }

            if (!property.isPeriodical()) {
                String query = "exec _1sp_SC" + getMetaObject().getId() + "_ByID :id";

                rs.setParameter("id", this);

                ResultSet result = rs.executeQuery(query);

                if (result.next()) {
                    // A non-periodical value is read from the column "sp" plus the property id,
                    // for example "sp5" for id 5.
                    return result.getRef("sp" + property.getId(), property);
                }

                return property.NullValue();
            }

            // Takes the latest value dated on or before :date. Ties on the same date are broken by
            // time, then docid, then row_id, so the row picked is deterministic. With no such row,
            // the property's null value is returned.
            String query = "select top 1 * from _1sconst (nolock) where id = " + property.getId() + " and objid = :id and date <= :date " +
                    "order by date desc, time desc, docid desc, row_id desc";

            rs.setParameter("date", date);
            rs.setParameter("id", this);

            ResultSet result = rs.executeQuery(query);
            if (result.next()) {
                return result.getRef("value", property);
            }

            return property.NullValue();
        }

        @Override
        public void setDate(Date date) {
            this.date = date;
        }

        private int getLevel(String id, int level) {
            String query = "exec _1sp_SC" + getMetaObject().getId() + "_ByID :id";
            rs.setParameter("id", id);

            ResultSet result = rs.executeQuery(query);
            result.next();

            // A top-level element has this parent id, the same one that NullCatalogReference uses.
            // Each step up adds one, so a top-level element returns 1.
            if (result.getString("parentid").equals("     0   ")) {
                return ++level;
            } else {
                return getLevel(result.getString(1), ++level);
            }
        }

        public int getLevel() {
            Metadatas.Catalog meta = (Metadatas.Catalog) getMetaObject();

            // Single-level catalogs are always at level 1, so no recursion is needed.
            if (meta.getCountLevel() == 1) {
                return 1;
            }

            return getLevel(getId(), 0);
        }

        String getTypeId() {
            return "B1";
        }

        @Override
        String getVidId() {
            // Shows the metadata id in base 36, uppercased and right-aligned to width 4; for
            // example, id 100 gives "2s", which becomes "  2S". Values longer than four characters
            // are not truncated.
            return String.format("%1$4S", Integer.toString(getMetaObject().getId(), 36));
        }
    }

    public interface Catalog {

        boolean isMark();

        Object getAttribute(String name);

        Object getAttribute(int index);

        void setDate(Date date);

        CatalogReference getOwner();

        CatalogReference getParent();

        boolean isFolder();

        String getCode();

        String getName();
    }

    /**
     * Пустая ссылка на элемент справочника
     */
    public final class NullCatalogReference extends CatalogReference implements Null {

        public NullCatalogReference(Metadatas.Reference metaObject) {
            super("     0   ", metaObject);
        }

        public String toString() {
            return "";
        }
    }

}

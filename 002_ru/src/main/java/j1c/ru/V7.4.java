package j1c.ru;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class V7 {
  private Metadatas metaData;
  private HashMap<String, String> metaName;

public interface Null {}

public final class NullAlgorithmReference extends AlgorithmReference implements Null {
  NullAlgorithmReference() {
    super(0);
  }
@Override
  public String toString() {
    return "";
  }
}

public final class NullCatalogReference extends CatalogReference implements Null {
public NullCatalogReference(Metadatas.Reference metaObject) {
    super("     0   ", metaObject);
  }
@Override
  public String toString() {
    return "";
  }
}

public final class NullUndefineReference extends Ref implements Null {
	NullUndefineReference() {
		super("     0   ", V7.this.metaData.getType('U',0));
	}
	@Override
	String getTypeId() {
		return "U1";
	}
	@Override
	String getVidId() {
		return "   0";
	}
	@Override
	public String toString() {
		return "";
	}
}

public class CalendarReference extends Ref {
  CalendarReference(int id) {
    super(metaData.getType('C', id).getId36(), metaData.getType('C', 0));
  }
@Override
  String getTypeId() {
    return "C1";
  }
@Override
  String getVidId() {
    // The metadata id in uppercase base 36, right-aligned to 4 chars; id 10 gives "   A".
    return String.format("%1$4S", Integer.toString(getMetaObject().getId(), 36));
  }
@Override
  public String toString() {
    // Reverses the padded base-36 id: "  2S     " trims to "2S", which parses to 100.
    return metaData.getType('C', Integer.valueOf(getId().trim(), 36)).getName();
  }
}

public class AlgorithmReference extends Ref {
  AlgorithmReference(int id) {
    super(metaData.getType('A', id).getId36(), metaData.getType('A', 0));
  }
@Override
  String getTypeId() {
    return "A1";
	}
@Override
  String getVidId() {
    return String.format("%1$4S", Integer.toString(getMetaObject().getId(), 36));
  }
@Override
  public String toString() {
    return metaData.getType('A', Integer.valueOf(getId().trim(), 36)).getName();
  }
}

public class PlanReference extends Ref {
  PlanReference(int id) {
    // Example: id 100 is "2s" in base 36, so the id becomes "  2S     ". That is four uppercase
    // right-aligned chars plus five spaces, the same 9-char width as the null references' "     0
    // ".
    super(String.format("%1$4S     ", Integer.toString(id, 36)), metaData.getType('P', 0));
  }
@Override
  String getTypeId() {
    return "P1";
  }
@Override
  String getVidId() {
    return "   0";
  }
@Override
  public String toString() {
    return metaData.getType('T', Integer.valueOf(getId().trim(), 36)).getName();
  }
}

  final class _1SSystem {
  private String dbsign;
  private String dbsetuuid;
  private char snapshper;
  private java.util.Date accdate;
  public _1SSystem() {
    RecordSet rs = new RecordSet();
    // Only the first row is read. The return of next() is ignored, so an empty table makes the
    // getters below fail. An empty snapshper string makes charAt(0) throw.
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
  public java.util.Date getAccdate() {
    return accdate;
  }
}

  final class Property {
    private Object value;
    private java.util.Date date;
    private final Metadatas.Qualifier metaObject;
    private DocumentReference document;
    private boolean modified;
    public Property(Metadatas.Qualifier meta) {
      metaObject = meta;
      value = metaObject.NullValue();
    }
    @Override
    public String toString() {
      return value.toString();
    }
    public Metadatas.Qualifier getMetaObject() {
      return metaObject;
    }
    public Property(Metadatas.Qualifier meta, Object value) {
      // The value is stored as given, with no type check and modified left false;
      // ResultSet.getProperty builds values this way.
      metaObject = meta;
      this.value = value;
    }
    public DocumentReference getDocument() {
        return document;
    }
    public int getId() {
      return metaObject.getId();
    }
    public String getName() {
      return metaObject.getName();
    }
    public java.util.Date getDate() {
      return date;
    }
    public boolean isPeriodical() {
      return metaObject.isPeriodical();
    }
    public void setValue(Object value, java.util.Date date, DocumentReference document) {
      // The document is stored before any check, so it is kept even when setValue then throws.
      this.document = document;
      this.setValue(value, date);
    }
    public void setValue(Object value, java.util.Date date) {
      // Periodical attributes must go through the dated overloads; setValue(Object) enforces the
      // opposite rule.
      if (!metaObject.isPeriodical()) {
        throw new ExceptionAPI("Метод возможно использовать только для периодических реквизитов");
      }
      if (date==null) {
        throw new ExceptionAPI("Не установлена дата периодического атрибута");
      }
      // The date is stored before the type check, so it stays changed even if _setValue throws.
      this.date = date;
      _setValue(value);
    }
    public boolean isNull() {
      return metaObject.NullValue().equals(value);
    }
    private void _setValue(Object value) {
      Metadatas.Reference inputMeta;

      if (value instanceof String) {
        this.value = value;
        inputMeta = metaData.getType('S',0);
      } else if (value instanceof Integer) {
        this.value = BigDecimal.valueOf((Integer)value);
        inputMeta = metaData.getType('N',0);
      } else if (value instanceof BigDecimal) {
        // Rounded half up to the attribute's precision; with precision 2, 1.005 becomes 1.01.
        // Integer input above is not rescaled.
        this.value = ((BigDecimal)value).setScale(metaObject.precision, BigDecimal.ROUND_HALF_UP);
        inputMeta = metaData.getType('N',0);
      } else if (value instanceof java.util.Date) {
        this.value = value;
        inputMeta = metaData.getType('D',0);
      } else {
        // Anything that is not String, Integer, BigDecimal or Date is cast to Ref. Another type
        // fails with ClassCastException, and null fails when getMetaObject is called.
        this.value = value;
        inputMeta = ((Ref)value).getMetaObject();
      }

      // this.value is already overwritten before this check, so a rejected value stays stored
      // while modified keeps its old state.
      if (!metaObject.type.equals(inputMeta)) {
        throw new ExceptionAPI("Устанавливаемый тип значения не соответствует типу реквизита");
      }
      modified = true;
    }
    public void setValue(Object value) {
      if (metaObject.isPeriodical()) {
        throw new ExceptionAPI("Метод возможно использовать только для не периодических реквизитов");
      }
      this._setValue(value);
    }
    public Object getValue() {
      return value;
    }
    public boolean isModified() {
      return modified;
    }
    public String toInnerValue() {
      if (metaObject instanceof Metadatas.SubcontoKind) {
      	return ((Metadatas.SubcontoKind)metaObject).type.toInnerValue(value);
      }
      return metaObject.toInnerValue(value);
    }
    public String toInnerValue23() {
      // Always encodes with the undefined-type rules, whatever the attribute's own type is.
      Metadatas.Reference undefine = metaData.getType('U',0);
      return undefine.toInnerValue(value);
    }
    public boolean isUndefine() {
      return metaObject.type instanceof Metadatas.Undefine;
    }
    // Three-character type descriptor of the value, filled only for undefined-type attributes
    public String getTSP() {
      if (!(metaObject.type instanceof Metadatas.Undefine)) {
        return "   ";
      }
      int len;
      if (value instanceof BigDecimal) {
        // The minus one is taken from the whole plain string, so a sign or a missing decimal point
        // also changes len.
        len = ((BigDecimal)value).toPlainString().length() - 1;
        int prec = ((BigDecimal)value).precision();
        return String.format("%1$S%2$S ", Integer.toString(len, 36), Integer.toString(prec, 36));
      } else if (value instanceof Integer) {
        len = value.toString().length();
        return String.format("%1$S  ", Integer.toString(len, 36));
      } else if (value instanceof java.util.Date) {
        return "   ";
      } else if (value instanceof String) {
        len = ((String)value).trim().length();
        return String.format("%1$3X", len);
      } else if (value instanceof Ref) {
        Ref ref = (Ref)value;
        if ("   0".equals(ref.getVidId())) {
          return "0  ";
        } else {
          return "1  ";
        }
      }
      return "   ";
    }
  }

  public class SubcontoKindManager extends Manager {
    SubcontoKindManager(Metadatas.Reference metaObject) {
      super(metaObject);
    }
    /**
     * Matches the name ignoring case and returns the first hit, or null if none matches.
     */
    public SubcontoKindReference getValueByIdentifier(String name) {
      List<Metadatas.SubcontoKind> sample;
      sample = metaData.selectTypes("ВидСубконто");
      for (Iterator<Metadatas.SubcontoKind> i = sample.iterator(); i.hasNext();) {
        Metadatas.SubcontoKind property = i.next();
        if (property.getName().equalsIgnoreCase(name)) {
          return new SubcontoKindReference(property.getId());
        }
      }
      return null;
    }
    public List<SubcontoKindReference> selectRefs() {
      ArrayList<SubcontoKindReference> result = new ArrayList<SubcontoKindReference>();
      List<Metadatas.SubcontoKind> sample;
      sample = metaData.selectTypes("ВидСубконто");
      for (Iterator<Metadatas.SubcontoKind> i = sample.iterator(); i.hasNext();) {
        Metadatas.SubcontoKind property = i.next();
        SubcontoKindReference ref = new SubcontoKindReference(property.getId());
        result.add(ref);
      }
      return Collections.unmodifiableList(result);
    }
  }

  public class SubcontoKindReference extends Ref {
    SubcontoKindReference(int idSubconto) {
      // Same 9-char layout as PlanReference, built from the metadata id of kind 'K'.
      super(String.format("%1$4S     ", Integer.toString(metaData.getType('K', idSubconto).getId(), 36)),
              metaData.getType('K', idSubconto));
    }
@Override
    String getTypeId() {
      return "K1";
    }
@Override
    String getVidId() {
      return "   0";
    }
@Override
    public String toString() {
      return getMetaObject().getName();
    }
  }

  public AccountReference accountByCode(String code, String plan) {
    AccountManager am = new AccountManager(plan);
    List<AccountReference> sample = am.serchByCode(code);
    // The query has no ORDER BY, so when several accounts match, which one is returned is up to
    // the database.
    if (sample.size()>0) {
      return sample.get(0);
    } else {
      return null;
    }
  }

  public AccountReference accountByCode(String code) {
    AccountManager am = new AccountManager();
    List<AccountReference> sample = am.serchByCode(code);
    if (sample.size()>0) {
      return sample.get(0);
    } else {
      return null;
    }
  }

  public class AccountManager extends Manager {
    public AccountManager() {
      super(metaData.getMainPlan());
    }
    public AccountManager(String name) {
      super(metaData.getPlanAccount(name));
    }

    public List<Ref> selectRefs() {
      return null;
    }

    public List<AccountReference> serchByCode(String code) {
      Metadatas.Plan meta = (Metadatas.Plan) getMetaObject();
      ArrayList<AccountReference> sample = new ArrayList<AccountReference>();
      // The code is used as a LIKE pattern, so % and _ act as wildcards. Quotes are doubled to
      // stay inside the literal, and a null code becomes the text "null". The stored code loses
      // its last character and all spaces before matching.
      String query = new StringBuilder(
              "select id from _1saccs with (nolock) where planid=:plan and replace(left(schkod,len(schkod)-1),' ','') like '")
          .append(code == null ? null : code.replace("'", "''")).append("'")
          .toString();
      RecordSet rs = new RecordSet();
      rs.setParameter("plan", meta.getId());
      ResultSet result = rs.executeQuery(query);
      while(result.next()) {
        AccountReference v = result.getRef(1, metaObject);
        sample.add(v);
      }
      return Collections.unmodifiableList(sample);
    }
  }

  public class ResultSet {
    private static final boolean DEBAG = false;
    private final java.sql.ResultSet result;
    private String label;
    private int index;
    private Metadatas.Qualifier qualifier;

    public void close() {
      try {
        result.close();
      } catch (Exception e) {
        throw new ExceptionAdapter(e);
      }
    }
    public boolean previous() {
      try {
        return result.previous();
      } catch (Exception e) {
        throw new ExceptionAdapter(e);
      }
    }
    Metadatas.Qualifier getQualifier() {
      return qualifier;
    }
    void setQualifier(Metadatas.Qualifier qualifier) {
      this.qualifier = qualifier;
    }
    /**
     * Selects the first column whose label matches ignoring case and makes it current for the
     * no-argument getters. An unknown label throws ExceptionAPI.
     */
    private void setLabel(String label) {
      ResultSetMetaData meta;
      try {
        meta = result.getMetaData();
      } catch (SQLException e) {
        throw new ExceptionAPI("Ошибка запроса к базе данных или курсор не открыт");
      }
      try {
      for(int i=1; i<=meta.getColumnCount(); i++) {
        if (meta.getColumnLabel(i).equalsIgnoreCase(label)) {
          this.label = label;
          this.index = i;
          return;
        }
      }
      } catch (SQLException e) {
        throw new ExceptionAPI("Ошибка запроса к базе данных");
      }
      throw new ExceptionAPI(new StringBuilder("Поле '")
              .append(label)
              .append("' отсутствует в выборке")
              .toString());
    }
    String getLabel() {
      return label;
    }

    int getIndex() {
      return index;
    }
    /**
     * Stores the column name, not the label, and makes this index current for the no-argument
     * getters.
     */
    private void setIndex(int index) {
      ResultSetMetaData meta;
      try {
        meta = result.getMetaData();
      } catch (SQLException e) {
        throw new ExceptionAPI("Ошибка запроса к базе данных или курсор не открыт");
      }
      try {
        label = meta.getColumnName(index);
      } catch (SQLException e) {
        throw new ExceptionAPI(new StringBuilder("Номер '")
                .append(index)
                .append("' поля отсутствует в выборке")
                .toString());
      }
      this.index = index;
    }
    public ResultSetMetaData getMetaData() {
      try {
      return result.getMetaData();
      } catch (SQLException e) {
        throw new ExceptionAdapter(e);
      }
    }
    private ResultSet(java.sql.ResultSet result) {
      this.result = result;
    }
    public boolean next() {
      try {
        return result.next();
      } catch (SQLException e) {
        throw new ExceptionAdapter(e);
      }
    }
    /**
     * The no-argument getters read whichever column setIndex or setLabel chose last, so the set
     * and get must not be interleaved with another column.
     */
    String getString() {
      try {
        return result.getString(index);
      } catch (SQLException e) {
        throw new ExceptionAdapter(e);
      }
    }
    public String getString(int columnIndex) {
      setIndex(columnIndex);
      return getString();
    }
    public String getString(String columnLabel) {
      setLabel(columnLabel);
      return getString();
    }
    boolean getBoolean() {
      try {
        return result.getBoolean(index);
      } catch (SQLException e) {
        throw new ExceptionAdapter(e);
      }
    }
    public boolean getBoolean(int columnIndex) {
      setIndex(columnIndex);
      return getBoolean();
    }
    public boolean getBoolean(String columnLabel) {
      setLabel(columnLabel);
      return getBoolean();
    }
    BigDecimal getBigDecimal() {
      try {
        return result.getBigDecimal(index);
      } catch (SQLException e) {
        throw new ExceptionAdapter(e);
      }
    }
    public BigDecimal getBigDecimal(int columnIndex) {
      setIndex(columnIndex);
      return getBigDecimal();
    }
    public BigDecimal getBigDecimal(String columnLabel) {
      setLabel(columnLabel);
      return getBigDecimal();
    }
    int getInt() {
      try {
        return result.getInt(index);
      } catch (SQLException e) {
        throw new ExceptionAdapter(e);
      }
    }
    public int getInt(int columnIndex) {
      setIndex(columnIndex);
      return getInt();
    }
    public int getInt(String columnLabel) {
      setLabel(columnLabel);
      return getInt();
    }
    public java.util.Date getDate(String columnLabel) {
      setLabel(columnLabel);
      return getDate();
    }
    java.util.Date getDate() {
      try {
        return result.getDate(index);
      } catch (SQLException e) {
        throw new ExceptionAdapter(e);
      }
    }
    public java.util.Date getDate(int columnIndex) {
      setIndex(columnIndex);
      return getDate();
    }
    Property getProperty(Metadatas.Qualifier qualifier) {
      return new Property(qualifier,getRef(qualifier));
    }
    public Property getProperty(int columnIndex, Metadatas.Qualifier qualifier) {
      setIndex(columnIndex);
      return getProperty(qualifier);
    }
    public Property getProperty(String columnLabel, Metadatas.Qualifier qualifier) {
      setLabel(columnLabel);
      return getProperty(qualifier);
    }
    public Object getRef(Metadatas.Reference meta) {
      return meta.fromInnerValue(this);
    }
    /**
     * T is unchecked; a wrong target type fails with ClassCastException at the caller's
     * assignment.
     */
    @SuppressWarnings(value = "unchecked")
    public <T> T getRef(int columnIndex, Metadatas.Reference meta) {
      setIndex(columnIndex);
      return (T)getRef(meta);
    }
    @SuppressWarnings(value = "unchecked")
    public <T> T getRef(String columnLabel, Metadatas.Reference meta) {
      setLabel(columnLabel);
      return (T)getRef(meta);
    }
    @SuppressWarnings(value = "unchecked")
    public <T> T getRef(int columnIndex, String metaName) {
      setIndex(columnIndex);
      // Uses the first metadata entry of that name; an unknown name fails on get(0).
      return (T)getRef((Metadatas.Reference)metaData.selectTypes(metaName).get(0));
    }
    @SuppressWarnings(value = "unchecked")
    public <T> T getRef(String columnLabel, String metaName) {
      setLabel(columnLabel);
      return (T)getRef((Metadatas.Reference)metaData.selectTypes(metaName).get(0));
    }
  }

  public abstract class Ref {
    private final String id;

    String getId() {
      return id;
    }

    private final Metadatas.Reference metaObject;

    abstract String getTypeId();
    abstract String getVidId();
    Ref(String id, Metadatas.Reference metaObject) {
      this.id = id;
      this.metaObject = metaObject;
      // Both checks run after assignment, so construction fails with ExceptionAPI on a null id or
      // null metadata.
      if (this.id==null) {
        throw new ExceptionAPI("Попытка установки null значению id ссылки");
      }
      if (this.metaObject==null) {
        throw new ExceptionAPI("Не удалось создать объект с неопределенными метаданными");
      }
    }
    @SuppressWarnings(value = "unchecked")
    public <T extends Metadatas.Reference> T getMetaObject() {
      return (T)metaObject;
    }
@Override
    public boolean equals(Object obj) {
      if (this==obj)
        return true;

      if (!(obj instanceof Ref))
        return false;

      // getTypeId is not compared, so references of different kinds with equal vid id and id are
      // equal. hashCode uses id alone, which stays consistent with this.
      if ((this.getVidId().equals(((Ref)obj).getVidId()))
          && this.getId().equals(((Ref)obj).getId())) {
        return true;
      }
      return false;
    }
@Override
    public int hashCode() {
      return id.hashCode();
    }
  }

}

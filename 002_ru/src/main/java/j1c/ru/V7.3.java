package j1c.ru;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class V7 { 
  
  private Metadatas metaData;
  private _1SSystem _1ssystem;
  
  /**
   * Признак пустой ссылки
   */
  public interface Null {}
  
  /**
   * Документ
   */
  public abstract interface Document {
    
    /**
     * Документ помечен на удаление
     */
    public boolean isMark();
    
    public String getNumber();
    
    public Date getDate();
    
    public Object getAttribute(String fieldName);
    
    public Position getPosition();
    
    public boolean isClosed();
  }
  
  public final class NullDocumentReference extends DocumentReference implements Null{

    NullDocumentReference(Metadatas.Reference metaObject) {
      // Empty references share this fixed padded id. Their toString returns "".
      super("     0   ", metaObject);
    }

    public String toString() {
      return "";
    }
    
  }
  
  /**
   * Ссылка на пустую операцию
   */
  public final class NullOperationReference extends OperationReference implements Null {

    NullOperationReference() {
      super("     0   ");
    }

    public String toString() {
      return "";
    }

  }

  /**
   * Ссылка на пустой счет
   */
  public final class NullAccountReference extends AccountReference implements Null {

    NullAccountReference() {
      super("     0   ", metaData.getMainPlan());
    }

    public String toString() {
      return "";
    }
    
  }
  
  /**
   * Пустой календарь
   */
  public final class NullCalendarReference extends CalendarReference implements Null {

    NullCalendarReference() {
      super(0);
    }

    public String toString() {
      return "";
    }

  }
  
  /**
   * Пустое перечисление
   */
  public final class NullEnumerationReference extends EnumerationReference implements Null {

    NullEnumerationReference() {
      super("     0   ", metaData.getType('E',0));
    }
    
    public String toString() {
      return "";
    }
    
  }

  /**
   * Пустой план счетов
   */
  public final class NullPlanReference extends PlanReference implements Null {

    NullPlanReference() {
      super(0);
    }
    
    public String toString() {
      return "";
    }
    
  }
  
  /**
   * Пустой вид субконто
   */
  public final class NullSubcontoKindReference extends SubcontoKindReference implements Null {

    NullSubcontoKindReference() {
      super(0);
    }
    
    public String toString() {
      return "";
    }
    
  }
  
  public class CalendarReference extends Ref {

    CalendarReference(int id) {
      super(metaData.getType('C', id).getId36(), metaData.getType('C',0));
    }

    String getTypeId() {
      return "C1";
    }

    String getVidId() {
      // The metadata id is written in base 36, upper-cased and right-aligned in 4 characters. For
      // example, id 100 becomes "2s" and then "  2S".
      return String.format("%1$4S", Integer.toString(getMetaObject().getId(),36));
    }
    
    public String toString() {
      // Parses the trimmed id back from base 36. A non-base-36 id raises NumberFormatException.
      return metaData.getType('C', Integer.valueOf(getId().trim(),36)).getName();
    }
    
  }
  
  public class PlanReference extends Ref {
    
    PlanReference(int id) {
      // The id is base 36, right-aligned in 4 characters plus 5 trailing spaces, 9 in all. For
      // example, id 5 gives "   5     ".
      super(String.format("%1$4S     ",Integer.toString(id, 36)), metaData.getType('P',0));
    }

    String getTypeId() {
      return "P1";
    }

    String getVidId() {
      return "   0";
    }
    
    public String toString() {
      return metaData.getType('T', Integer.valueOf(getId().trim(), 36)).getName();
    }
  }
  
  public class SubcontoKindReference extends Ref {
    
    SubcontoKindReference(int idSubconto) {
      super(String.format("%1$4S     ",Integer.toString(metaData.getType('K', idSubconto).getId(),36)), metaData.getType('K', idSubconto));
    }

    String getTypeId() {
      return "K1";
    }

    String getVidId() {
      return "   0";
    }
    
    public String toString() {
      return getMetaObject().getName();
    }
    
  }

  public class EnumerationReference extends Ref {
    
    EnumerationReference(String id, Metadatas.Reference metaObject) {
      super(id, metaObject);
    }
    
    public String toString() {
      Metadatas.Enumeration meta = (Metadatas.Enumeration)getMetaObject();

      List<Metadatas.Reference> propertys = meta.getPropertys();
      Iterator<Metadatas.Reference> i = propertys.iterator();
      Metadatas.Reference property;
      
      do {
        // Returns null, not an empty string, when no enumeration value matches this id.
        if(!i.hasNext()) return null;
        property  = i.next();
      } while(!property.getId36().equals(getId()));
      return property.getName();
    }
    
    String getTypeId() {
      return "E1";
    }

    String getVidId() {
      return String.format("%1$4S", Integer.toString(getMetaObject().getId(),36));
    }    
  }

  /**
   * OperationObject
   */
  public final class OperationObject extends Obj{
    private boolean newObject;
    private Date date;
    private String content;
    private BigDecimal sum;
    private boolean active;
    private V7.DocumentObject docContext;
    
    /**
     * Чтение флага ведения
     */
    public boolean isActive() {
      return active;
    }
    
    /**
     * Установка флага ведения
     */
    public void setActive(boolean active) {
      this.active = active;
    }

    /**
     * Установка даты операции
     */
    public void setDate(Date date) {
      this.date = date;
    }

    /**
     * Получение общей суммы проводок операции
     * @return сумма проводок
     */
    public BigDecimal getSum() {
      return sum;
    }

    /**
     * Получение даты для проводок из операции
     * @return Дата
     */
    public Date getDate() {
      return date;
    }
    
    
    public List<Entry> getEntrys() {
      // Entries added with put are discarded here. The list is refilled from the stored reference,
      // and the returned view is backed by that same list.
      entrys.clear();
      OperationReference operRef = (OperationReference)getRef();
      entrys.addAll(operRef.getEntrys());
      return Collections.unmodifiableList(entrys);
    }
    
    /**
     * Получение префикса по периодичности документа
     */
    String getPrefix() {
      // The prefix is always 18 characters: the metadata id right-aligned in 10, then 8 characters
      // for the period. Code 0 leaves the period blank, code 1 gives the year, codes 2 and 3 give
      // the year plus quarter or month, and code 4 gives year, month and day.
      Metadatas.Document meta = (Metadatas.Document)getMetaObject();
      String prefix;
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      
      switch(meta.getPeriodicalCode()) {
        case  0:
          prefix = String.format("%1$10d%2$8S", meta.id, "");
          break;
        case  1:
          prefix = String.format("%1$10d%2$-8d", meta.id, cal.get(Calendar.YEAR));
          break;
        case  2:
          // Calendar.MONTH is zero-based, so month index 4 gives quarter 4/3+1 = 2. The month
          // variant below adds 1 for the same reason.
          prefix = String.format("%1$10d%2$4d%3$02d  ", meta.id, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)/3+1);
          break;
        case  3:
          prefix = String.format("%1$10d%2$4d%3$02d  ", meta.id, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1);
          break;
        case  4:
          prefix = String.format("%1$10d%2$4d%3$02d%4$02d", meta.id, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE));
          break;
        default:
          // Any periodicity code outside 0..4 is rejected, not given a default prefix.
          throw new ExceptionAPI("Неожиданная периодичность документа");
      }
      
      return prefix;
    }

    /**
     * Starting a new operation also starts a new document of kind "Операция", which is flagged to
     * create the operation.
     */
    public void newObject() {
      setRef(new NullOperationReference());
      newObject = true;
      docContext = new DocumentObject("Операция");
      docContext.newObject();
      docContext.setCreateOperation(true);
    }
    
    /**
     * Установка общей суммы проводок операции
     * @param sum сумма проводок
     */
    public void setSum(BigDecimal sum) {
      this.sum = sum;
    }

    
    /**
     * Добавление новой операции
     */
   private void operInsert() {
      RecordSet rs = new RecordSet();
      
      rs.setParameter("id", docContext.getRef().getId());
      rs.setParameter("position", docContext.getPosition());
      // The active flag is stored as " " when active and "*" when inactive. readAttributes decodes
      // it the same way.
      rs.setParameter("active", isActive() ? " ":"*");
      rs.setParameter("descr", getContent());
      rs.setParameter("sum", getSum());
      
      
      String query = "insert into _1soper (docid, date_time_docid, active, descr, sum_";
      String strValues = ":id,:position~,:active,:descr,:sum";
      // The column list and the value list grow in the same pass, so they stay aligned even though
      // HashMap order is arbitrary. A tsp column is added only for properties of undefined type.
      for (Iterator<Property> i = attributes.values().iterator(); i.hasNext();) {
        Property property = i.next();
        query +=  ",sp" + property.getId();
        rs.setParameter("sp" + property.getId(), property.toInnerValue());
        strValues += ",:sp" + property.getId();
        if(property.isUndefine()) {
          query += ",tsp" + property.getId();
          rs.setParameter("tsp" + property.getId(), String.valueOf(property.getTSP()));
          strValues += ",:tsp" + property.getId();
        }
      }
      query += ") values(" + strValues + ")";
      
      rs.executeUpdate(query);
      // Bit 4 is cleared from this child's _1SCRDOC rows, and rows whose flags fall to zero are
      // removed. crdocWrite then re-adds the current selections with flag 4.
      rs.executeUpdate("Update _1SCRDOC set FLAGS=FLAGS&~4 where CHILDID=:id; If @@ROWCOUNT>0 Delete from _1SCRDOC where CHILDID=:id and FLAGS=0");
      // After the insert, the operation takes the document's id as its own reference. super.setRef
      // is used so the attributes just written are not reset or reread.
      super.setRef(new OperationReference(docContext.getRef().getId()));
      crdocWrite(4, date,getSelectects(attributes.values()));
    }

    /**
     * Изменение операции
     */
    private void operUpdate() {
      RecordSet rs = new RecordSet();
      String query = "update _1soper set docid=:docid,date_time_docid=:position~,active=:active,descr=:descr,sum_=:sum";
      for (Iterator<Property> i = attributes.values().iterator(); i.hasNext();) {
        Property property = i.next();
        query += ",sp" + property.getId() + "=:sp" + property.getId();
        rs.setParameter("sp" + property.getId(), property.toInnerValue());
        if(property.isUndefine()) {
          query += ",tsp" + property.getId() + "=:tsp" + property.getId();
          rs.setParameter("tsp" + property.getId(), String.valueOf(property.getTSP()));
        }
      }
      query += "\nwhere docid=:docid";
      rs.setParameter("docid", docContext.getRef());
      rs.setParameter("position", docContext.getPosition());
      rs.setParameter("active", isActive() ? " ":"*");
      rs.setParameter("descr", getContent());
      rs.setParameter("sum", getSum());
      rs.executeUpdate(query);
      rs.executeUpdate("Update _1SCRDOC set FLAGS=FLAGS&~4 where CHILDID=:docid; If @@ROWCOUNT>0 Delete from _1SCRDOC where CHILDID=:docid and FLAGS=0");
      crdocWrite(4, date,getSelectects(attributes.values()));
    }

    private void delete() {
      RecordSet rs = new RecordSet();
      rs.setParameter("id", getRef());
      rs.executeUpdate("delete from _1soper where docid=:id");
      // Deletion clears bits 4 and 8 (mask 12), covering both operation and entry selections. It
      // then drops every row for this child, whatever flags remain.
      rs.executeUpdate("Update _1SCRDOC set FLAGS=FLAGS&~12 where CHILDID=:id; If @@ROWCOUNT>0 Delete from _1SCRDOC where CHILDID=:id");
    }
    
    /**
     * Записать операцию
     */
    public void write() {
      // When the context document is itself of kind "Операция", its own write stores the
      // operation. Otherwise the operation row is written here. Entries are written in both cases.
      if (docContext.getMetaObject().getName().equals("Операция")) {
        docContext.write();
        super.setRef(docContext.operation);
      } else {
        _write();
      }
      writeEntrys();
      docContext.writeOperation = true;
    }
    
    void _write() {
      // The insert happens only once. The flag is cleared afterwards so later writes update the
      // row. An update needs a positioned, non-empty reference.
      if (newObject) {
        operInsert();
        newObject = false;
      } else {
        if(getRef() instanceof Null)
          throw new ExceptionAPI("Объект не спозиционирован"); 
        operUpdate();
      }
    }
    
    
    public String toString() {
      return getRef().toString();
    }

    /**
     * Запись проводок для операции
     */
    public void writeEntrys() {
      RecordSet rs = new RecordSet();
      // This list collects attribute and subconto values from all entries, so one crdocWrite with
      // flag 8 covers the whole batch.
      ArrayList<Property> cPropertys = new ArrayList<Property>();
      // number is the zero-based position of the entry within this write. It is stored in the row
      // and used in error messages.
      int number = 0;
      for (Iterator<Entry> e = entrys.iterator(); e.hasNext();) {
        docContext.block("_1sentry");
        Entry entry = e.next();

        // Формируем запрос
        if(!entry.getDebit().getAccount().getPlan().equals(entry.getKredit().getAccount().getPlan())) 
          throw new ExceptionAPI("Попытка записи "+number+" проводки: нельзя записывать проводку со счетами из разных планов счетов");
        
        String query = "insert into _1sentry (docid,number,corno,date_time_docid,accdtid,accktid,sum_,currid,cursum,amount,provkind,active,dtflags,ktflags,doclineno";
         
        for (Iterator<Property> i = entry.attributes.values().iterator(); i.hasNext();) {
          Property property = i.next();
          query +=  ",sp" + property.getId();
          if(property.isUndefine()) {
            query += ",tsp" + property.getId();
          }
        }
        

        // Each subconto slot adds six columns (debit value, kind and turnover flag, then the same
        // three for credit). The values loop below must emit them in exactly this order, or
        // columns and values will be misaligned.
        for (int index = 0; index < metaData.getMaxSubconto(); index++) {
          query +=  ",dtsc" + index +",vdtsc" + index + ",odtsc" + index + ",ktsc" + index + ",vktsc" + index + ",oktsc" + index;
        }

        query += ") values (:docid,:number,:corno,:date_time_docid~~~~,:accdtid,:accktid,:sum_,:currid,:cursum,:amount,:provkind,:active,:dtflags,:ktflags,:doclineno";

        for (Iterator<Property> i = entry.attributes.values().iterator(); i.hasNext();) {
          Property property = i.next();
          cPropertys.add(property);
          query += ",:sp" + property.getId();
          rs.setParameter("sp" + property.getId(), property.toInnerValue());
          if(property.isUndefine()) {
            query += ",:tsp" + property.getId();
            rs.setParameter("tsp" + property.getId(), String.valueOf(property.getTSP()));
          }
        }
        
        Entry.Correspondence corresp;
        AccountReference account;

        for (int subIndex = 0; subIndex < metaData.getMaxSubconto(); subIndex++) {
          Metadatas.SubcontoKind subconto;
          String value;
          int onlyTornover;
          
          corresp = entry.getDebit();
          account = corresp.getAccount();  
                    
          // Slots past the account's own subconto count are still filled: an empty value, the kind
          // of metadata type 'K' 0, and a zero turnover flag. This keeps every row at the full
          // width of getMaxSubconto.
          if(subIndex < account.amountSubconto()) {
            subconto = (Metadatas.SubcontoKind) account.getSubcontoKind(subIndex).getMetaObject();
            Property property = (Property) corresp.subcontos.get(subIndex);
            cPropertys.add(property);
            value = property.toInnerValue();
            onlyTornover = account.isOnlyTurnover(subIndex)?1:0;
          } else {
            subconto = (Metadatas.SubcontoKind) metaData.getType('K', 0);
            value = "";
            onlyTornover = 0;
          }
          
          rs.setParameter("dtsc" + subIndex, value);
          // Only the subconto value is bound as a parameter. The kind id and the turnover flag go
          // into the SQL text as literals.
          query +=  ",:dtsc" + subIndex + ",'" + subconto.getId() + "'," + onlyTornover;
          
          corresp = entry.getKredit();
          account = corresp.getAccount();
          
          if(subIndex < account.amountSubconto()) {
            subconto = (Metadatas.SubcontoKind) account.getSubcontoKind(subIndex).getMetaObject();
            Property property = (Property) corresp.subcontos.get(subIndex);
            cPropertys.add(property);
            value = property.toInnerValue();
            onlyTornover = account.isOnlyTurnover(subIndex)?1:0;
          } else {
            subconto = (Metadatas.SubcontoKind) metaData.getType('K', 0);
            value = "";
            onlyTornover = 0;
          }

          rs.setParameter("ktsc" + subIndex, value);
          query +=  ",:ktsc" + subIndex + ",'" + subconto.getId() + "'," + onlyTornover;
          
        }
        
          query +=  ")";
        
        // Устанавливаем значения полей 
        rs.setParameter("docid", docContext.getRef());
        rs.setParameter("number", number);
        rs.setParameter("corno", 0);
        rs.setParameter("date_time_docid", docContext.getRef());
        rs.setParameter("accdtid", entry.getDebit().getAccount());
        rs.setParameter("accktid", entry.getKredit().getAccount());
        rs.setParameter("sum_", entry.getSum());
        rs.setParameter("currid", entry.getCurrency());
        rs.setParameter("cursum", entry.getCurrencySum());
        rs.setParameter("amount", entry.getAmount());
        rs.setParameter("provkind", " ");
        rs.setParameter("active", entry.getActive() ? " " : "*");
        rs.setParameter("dtflags", accauntFlags(entry.getDebit().getAccount()));
        rs.setParameter("ktflags", accauntFlags(entry.getKredit().getAccount()));
        rs.setParameter("doclineno", entry.doclineno);
        
        // Записываем
        rs.executeUpdate(query);

        // Получаем rowid
        ResultSet result = rs.executeQuery("declare @P1 int\nexec _1sp__1SENTRY_MaxRowID @P1 output\nselect @P1");
        result.next();
        rs.setParameter("rowid", result.getInt(1));
        rs.setParameter("curdate", _1ssystem.getAccdate()); 
        rs.executeUpdate("exec _1sp__1SENTRY_NewEntry :curdate~~, :rowid, 1, 1, 1, 1");
        
        number++;
      }
      
      crdocWrite(8, date,getSelectects(cPropertys));
    }
    
    /**
     * Bit mask: currency 1, amount 2, single 4. For example, a currency account that is also
     * single gives 1+4 = 5.
     */
    private int accauntFlags(AccountReference account) {
      int result = 0;
      if(account.isCurrency()) result++;
      if(account.isAmount()) result += 2;
      if(account.isSingle()) result += 4;
      return result;
    }

    /**
     * Реквизиты операции
     */
    private HashMap<String, Property> attributes = new HashMap<String, Property>();
    /**
     * Проводки операции
     */    
    private ArrayList<Entry> entrys = new ArrayList<Entry>();
  
    public Entry newEntry() {
      return new Entry();
    }
    
    public String getContent() {
      return content;
    }

    public void setContent(String content) {
      this.content = content;
    }
    
    /**
     * Создать новую операцию
     * V7.OperationObject operacia = v7.new OperationObject();
     */
    public OperationObject() {
      super(metaData.getDocument("Операция"));
      initAttributes();
    }
   
    /**
     * Does not initialize attributes directly. setRef either reads them or resets them, depending
     * on whether the document's operation reference is empty.
     */
    OperationObject(V7.DocumentObject doc) {
      super(metaData.getDocument("Операция"));
      docContext = doc;
      setRef(doc.operation);
    }

    private boolean exist() {
      RecordSet rs = new RecordSet();
      rs.setParameter("docid", getRef());
      ResultSet result = rs.executeQuery("select * from _1soper (nolock) where docid=:docid");
      return result.next();
    }
    
    /**
     * A null reference resets the fields to defaults; any other reference reloads them from
     * _1soper. Every reference change therefore replaces attributes set earlier.
     */
    public void setRef(Ref ref) {
      super.setRef(ref);
      if(ref instanceof Null)
        initAttributes();
      else
        readAttributes();
    }
    
    public void setDocument(V7.DocumentReference doc) {
      setRef(doc.getOperation());
      // The check runs after setRef, so by the time the exception is thrown, the attributes have
      // already been reset to defaults.
      if(getRef() instanceof NullOperationReference) throw new ExceptionAPI("Отсутствует операция документа");
    }


    
    /**
     * Defaults: current time, empty content, active, zero sum, and one empty Property per
     * operation property, keyed by the metadata name.
     */
    private void initAttributes() {
      date = new Date(System.currentTimeMillis());
      content = "";
      active = true;
      sum = BigDecimal.valueOf(0);
      attributes.clear();
      Metadatas.EntryProperty property;
      for (Iterator<Metadatas.EntryProperty> i = metaData.getOperPropertys().iterator(); i.hasNext();) {
        property = i.next();
        attributes.put(property.getName(), new Property(property));
      }
    }

    private void readAttributes() {
      RecordSet rs = new RecordSet();
      rs.setParameter("docid", getRef());
      ResultSet result = rs.executeQuery("select * from _1soper (nolock) where docid=:docid");
      result.next();
      date = new Position(result.getString("date_time_docid")).getDate();
      content = result.getString("descr");
      active = !result.getString("active").equals("*");
      sum = result.getBigDecimal("sum_");
      attributes.clear();
      Metadatas.EntryProperty property;
      for (Iterator<Metadatas.EntryProperty> i = metaData.getOperPropertys().iterator(); i.hasNext();) {
        property = i.next();
        attributes.put(property.getName(), new Property(property, result.getRef("sp"+property.getId(), property)));
      }
    }

    /**
     * Установка реквизита операции
     */
    public void setProperty(String name, Object value) {
      Metadatas.Qualifier property = metaData.getOperProperty(name);
      if(property == null) 
        throw new ExceptionAPI("Нет реквизита операции с именем '"+name+"'");
      // The map key is the name returned by metadata, matching the keys set in initAttributes and
      // readAttributes.
      attributes.get(property.getName()).setValue(value);
    }
    
    /**
     * Добавление проводки в список проводок операции.
     * Запись проводок выполняется в writeEntrys.
     */
    public void put(Entry entry) {
      entrys.add(entry);
    }
    
    /**
     * Очистка информации о проводках
     */
    public void clearEntrys() {
      entrys.clear();
    }
  }

}

package j1c.ru;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class V7 {
private Metadatas metaData;

/**
 * Обеспечивает доступ к доступным методам объекта документа 
 */
public class DocumentObject extends Obj implements Document {
	
	private OperationReference operation;
	private HashSet<Metadatas.Register> movementRegisters = new HashSet<Metadatas.Register>();
	private boolean isPeriodic;
	private boolean isMark;
	private Date date;
	private String number;
	private boolean isClosed;
	private boolean closing;

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public String toString() {
	    // An empty or blank synonym falls back to the metadata name.
	    String name = getMetaObject().getSynonym().trim();
	    if (name.length() == 0) {
	      name = getMetaObject().getName();
	    }
	    // Throws when number or date is null. The date is printed as day.month.year in parentheses
	    // after the name and trimmed number.
	    return name+" "+number.trim()+" ("+ String.format("%1$td.%1$tm.%1$tY",date)+")";
	}
	/**
	 * Обеспечивает доступ к позиции объекта
	 * @return Позиция
	 */
	@Override
	public Position getPosition() { 
	    // The position always has offset 0.
	    return new Position(this, 0);
	}
	/**
	 * Обеспечивает доступ к ресурсам регистра движений в разрезе данного документа 
	 * @param name Наименование регистра
	 * @return Объект регистра движения
	 */
	protected RegisterObject getRegisterObject(String name){
	    return new RegisterObject(this, name);
	  }

	public OperationReference getOperation() {
	    Metadatas.Document meta = (Metadatas.Document) getMetaObject();
	    if(!meta.isAccountingRecording()){
	      throw new ExceptionAPI("Документ не принадлежит бухгалтерскому учету");
	    }
	    // The operation is reachable only while closing is set, and only for accounting documents
	    // with a non-Null operation.
	    if(!closing){
	      throw new ExceptionAPI("Обращение к операции документа возможно только из модуля проведения");
	    }
	    if(operation instanceof Null){
	      throw new ExceptionAPI("Операция документа не доступна");
	    }
	    return operation;
	  }
	/**
	 * Обеспечивает доступ к бух. операции документа.
	 * @return Объект бух. операции
	 */
	protected OperationObject getOperationObject(){
	    Metadatas.Document meta = (Metadatas.Document) getMetaObject();
	    if(!meta.isAccountingRecording()){
	      throw new ExceptionAPI("Документ не принадлежит бухгалтерскому учету");
	    }
	    if(!closing){
	      throw new ExceptionAPI("Обращение к операции документа возможно только из модуля проведения");
	    }
	    if(operation instanceof Null){
	      throw new ExceptionAPI("Операция документа не доступна");
	    }
	    // Attributes are read before the object is returned, so callers get it already filled.
	    OperationObject oper = new OperationObject(this);
	    oper.readAttributes();
	    return oper;
	}
	/**
	 * Обеспечивает удаление текущего документа
	 * @param completely Если true, то будет произведено полное удаление, иначе только пометка 
	 * на удаление.
	 */
	 public void delete(boolean completely){
	    // Deletion needs a positioned reference.
	    if (getRef() instanceof Null){
	    	throw new ExceptionAPI("Объект не спозиционирован");
	    }
	    Metadatas.Document meta = (Metadatas.Document) getMetaObject();
	    // A closed document is unclosed before the deletion transaction starts.
	    if(isClosed()){
	      cancelClose();
	    }

	    startTransaction();
	    // The journal is locked exclusively, and operations are locked only for accounting
	    // documents.
	    blockX("_1sjourn");
	    if(meta.isAccountingRecording()){             		
	      block("_1soper");
	    }
	    
	    RecordSet rs = new RecordSet();
	    rs.setParameter("id",getRef());
	    if(completely){
	      rs.executeUpdate("delete from _1sjourn where iddoc=:id");
	      rs.executeUpdate("delete from dh"+meta.getId()+" where iddoc=:id");
	      rs.executeUpdate("delete from dt"+meta.getId()+" where iddoc=:id");
	      // Links are matched where the id is the last 9 characters of child_date_time_iddoc or 9
	      // characters from position 7 of parentval.
	      rs.executeUpdate("delete from _1scrdoc where right(child_date_time_iddoc,9)=:id" +
	      		" or substring(parentval,7,9)=:id");
	      rs.executeUpdate("delete from _1soper where docid=:id");
	    } else {
	      // Marking keeps the row. 119 clears bits 8 and 128 of appcode (255 & 119 = 119), ismark
	      // gets bit 1 and closed is reset to 0.
	      rs.executeUpdate("update _1sjourn set appcode=appcode&119, ismark=ismark|1, closed=0 where iddoc=:id");
	      isMark = true;
	    }
	    commitTransaction();
	    notifyClients();
	 }

	 public void cancelDelete(){
	   if (!isMark()){
	     throw new ExceptionAPI("Документ не помечен на удаление");
	   }
	    startTransaction();
	    blockX("_1sjourn");
	    // The mark is cleared before journUpdate runs inside the transaction.
	    isMark = false;
	    journUpdate();
	    commitTransaction();
	    notifyClients();
	 }
	 /**
	  * Удаляет движения по указанному регистру
	  * на основании значений других полей данного документа 
	  * @param reg Регистр движения, у которого необходимо удалить движения по текущему документу 
	  * @return Флаг дальнейколй обработки 
	  */
	  private int deleteRegisterMovements(Metadatas.Register reg) {
	    Metadatas.Document meta = (Metadatas.Document) getMetaObject();
	    if(meta.isOperativeRecording()){
	      block("_1ssystem");
	      RecordSet rs = new RecordSet();
	      rs.setParameter("id", getRef().getId());
	      rs.setParameter("DocDate", getDate());
	      rs.setParameter("CurPeriod", getBeginOfPeriod(getDate()));
	      rs.setParameter("RepeatToTM", 0);
	      rs.setParameter("SaveTurnsWithMonth", 0);
	      rs.setParameter("Direct", 1);
	      // The recalculation procedure runs before the ra rows are deleted. The remaining
	      // arguments are fixed at 0, 0 and 1.
	      rs.executeUpdate("_1sp_ra"+reg.getId()+"_ClearRecalcDocActs :id, :DocDate~~, :CurPeriod~~, :RepeatToTM, :SaveTurnsWithMonth, :Direct");
	      rs.executeUpdate("delete ra"+reg.getId()+" where iddoc=:id");
	      // Only operative recording removes the register from the set and returns 2. Otherwise it
	      // returns 0 and the register stays.
	      movementRegisters.remove(reg);
	      return 2;
	    }
	    return 0;
	  }
	  /**
	   * Удаление движений бухгалтерского учета
	   * @return Флаг получения записей
	   */
	  private int deleteEntryMovements() {
		  Metadatas.Document meta = (Metadatas.Document) getMetaObject();
		  if(meta.isAccountingRecording()){
	      RecordSet rs = new RecordSet();
	      rs.setParameter("date",getDate());
	      ResultSet result = rs.executeQuery(
	    		  "declare @CurDate datetime\n" +
	    		  "exec _1sp_GetNextPeriod :date~~, 'Q', @CurDate OUTPUT\n" +
	    		  "select @CurDate");
	      // Assumes the batch returns exactly one row.
	      result.next();
	      Date curPeriod = result.getDate(1);
	      rs.setParameter("id",getRef());
	      result = rs.executeQuery(
	      		"Select * from _1SENTRY(NOLOCK INDEX=DOCIDNUMBER)" +
	      		" where DOCID=:id" +
	      		" order by DOCID,NUMBER,CORNO");
	      // Every entry is passed to _1sp__1SENTRY_NewEntry with the next 'Q' period before the
	      // entry, sbsel and accsel rows for the document are deleted.
	      block("_1sentry");
	      while(result.next()){
	        // The same RecordSet holds the query date, so each pass resets date and rowid.
	        rs.setParameter("date", curPeriod);
	        rs.setParameter("rowid", result.getInt("row_id"));
	        rs.executeUpdate("exec _1sp__1SENTRY_NewEntry :date~~, :rowid, 1, 0, 0, 0");
	      }
	      // The id is set again because the RecordSet was reused for the per-entry calls.
	      rs.setParameter("id", getRef());
	      rs.executeUpdate(
	    		  "delete from _1ssbsel where docid=:id\n" +
	    		  "delete from _1saccsel where docid=:id\n" +
	    		  "delete from _1sentry where docid=:id");
	      return 8;
	     }
	     return 0;
	  }
	  /**
	   * Удаление движений в справочнике
	   * @return Флаг получения документа
	   */
	  private int deleteCatalogMovements(){
		  block("_1sconst");
		  RecordSet rs = new RecordSet();
		  rs.setParameter("docid", getRef());
		  rs.executeUpdate("delete _1sconst where docid=:docid");
	      return 1;
	  }
	  
	  /**
	   * Удаляет движения по документу
	   * @param name Если не пустой, то будет удаление движений по указанным
	   * в наименовании движениям через !Точку с запятой!
	   */
	  protected void deleteMovements(String name) {
		  Metadatas.Document meta = (Metadatas.Document) getMetaObject();
		  if(meta.isAutoDeleteMovements()){
	      throw new ExceptionAPI("Метод доступен только при отключенном в конфигурации флаге 'Автоматическое удаление движений'");
	    }
	    if(!closing){
	      throw new ExceptionAPI("Метод доступен только в модуле документа в предопределенной процедуре processing");
	    }
	    // A null name deletes every kind. An empty string yields one item without a dot and
	    // throws. Items with an unknown prefix are skipped.
	    if(name!=null){
	      int flags = 0;
	      String[] strObjects = name.split(";"); 
	      for(int i=0;i<strObjects.length;i++){
	        // Each item must be "Kind.Name" with exactly one dot, otherwise it throws.
	        String[] strParts = strObjects[i].split("\\.");  
	        if(strParts.length != 2){
	          throw new ExceptionAPI("Некорректно заданы виды движений '"+strObjects[i]+"'");
	        }
	        if (strParts[0].equalsIgnoreCase("Регистр")){
	          Metadatas.Register reg = metaData.getRegister(strParts[1]);
	          if(reg == null){
	            throw new ExceptionAPI("В системе отстствует регистр '"+strParts[1]+"'");
	          }
	          // Kinds are combined with XOR: register gives 2, operation 8, catalog 1, so naming
	          // one kind twice turns its bit back off (2^2 = 0).
	          flags^=deleteRegisterMovements(reg);
	        } else if (strParts[0].equalsIgnoreCase("Операция")){
	          flags^=deleteEntryMovements();
	        } else if (strParts[0].equalsIgnoreCase("Справочник")){
	          flags^=deleteCatalogMovements();
	        }
	      }
	      RecordSet rs = new RecordSet();
	      rs.setParameter("id", getRef());
	      // Clears the collected kind bits in FLAGS of the child's rows, then drops rows left at
	      // 0, only if some row was updated; for example FLAGS 11 with flags 10 becomes 1 and the
	      // row stays.
	      rs.executeUpdate("Update _1SCRDOC set FLAGS=FLAGS&~"+flags+
	              " where CHILDID=:id; If @@ROWCOUNT>0 Delete from _1SCRDOC where CHILDID=:id and FLAGS=0");
	    }else{
	      _deleteMovements();
	    }
	  }
	  private void _deleteMovements() {
	    int flags = 0;
	    // a copy, since deleteRegisterMovements removes the register from the set
	    Iterator<Metadatas.Register> r=new ArrayList<Metadatas.Register>(movementRegisters).iterator();
	    while(r.hasNext()){
	      flags ^= deleteRegisterMovements(r.next());
	    }
	    flags^=deleteEntryMovements();
	    // Catalog movements are deleted only for periodic documents.
	    if(isPeriodic){
	    	flags^=deleteCatalogMovements();

	    }
	    RecordSet rs = new RecordSet();
	    rs.setParameter("id", getRef());
	    rs.executeUpdate("Update _1SCRDOC set FLAGS=FLAGS&~"+flags+
	            " where CHILDID=:id; If @@ROWCOUNT>0 Delete from _1SCRDOC where CHILDID=:id and FLAGS=0");
	  }
	  private Date getBeginOfPeriod(Date date){
	    String query = "declare @snapShper char(1)\n" +
	        "declare @NewDate datetime\n" +
	        "select @snapShper=snapshper from _1SSYSTEM(NOLOCK)\n" +
	        "exec _1sp_GetBeginOfPeriod :BaseDate~~, @snapShper, @NewDate output\n" +
	        "select @NewDate";
	    RecordSet rs = new RecordSet();
	    rs.setParameter("BaseDate",date);
	    ResultSet result = rs.executeQuery(query);
	    result.next(); 
	    return result.getDate(1);
	  }

	  /**
	   * Проверяет, проведен ли документ 
	   * @return true если проведен
	   */
	  @Override
	  public boolean isClosed() {
	    return isClosed;
	  }

}



public class EnumerationManager extends Manager{

	public EnumerationManager(String name) {
		super(metaData.getEnumeration(name));
	}
	/**
	 * Обеспечивает получение элемента перечисления по его идентификатору.
	 * @param name Наименование (идентификатор) значения.
	 */
	public EnumerationReference getValueByIdentifier(String name) {
	    Metadatas.Enumeration meta = (Metadatas.Enumeration)getMetaObject();
	    Metadatas.Reference property = meta.getProperty(name);
	    return new EnumerationReference(property.getId36(),metaObject);
	  }
	/**
	 * Обеспечивает получение элемента перчисления по его порядковому номеру.
	 * @param number Ожидаемый порядковый номер элемента
	 * @return Ссылка на значение перечисления
	 */
	public EnumerationReference getValueByNumber(int number) {
	    Metadatas.Enumeration meta = (Metadatas.Enumeration)getMetaObject();
	    Metadatas.Reference property = meta.getProperty(number);
	    if(property==null){
	      // Any number without a matching value throws.
	      throw new ExceptionAPI("Неверный номер значения перечисления");
	    }
	    return new EnumerationReference(property.getId36(),meta);
	}
	
	/**
	 * Вовзращает выборку всех значений перечисления.
	 * @return Выборка значений перечисления.
	 */
	  public List<EnumerationReference> selectRefs(){
	    ArrayList<EnumerationReference> sampleRef = new ArrayList<EnumerationReference>();
	    Metadatas.Enumeration metaobj = (Metadatas.Enumeration)metaObject;
	    List<Metadatas.Reference> sampleMet = metaobj.getPropertys();
	    Iterator<Metadatas.Reference> i = sampleMet.iterator();
	    while(i.hasNext()){
	      Metadatas.Reference property = i.next();
	      EnumerationReference v = new EnumerationReference(property.getId36(),metaObject);
	      sampleRef.add(v);
	    }
	    // The list follows the metadata order and cannot be modified by callers.
	    return Collections.unmodifiableList(sampleRef);
	  }

	  /**
	   * Обеспечивает доступ к количеству значений перечисления
	   * @return Количество значений
	   */
	  public int size(){
	    Metadatas.Enumeration meta = (Metadatas.Enumeration)getMetaObject();
	    return meta.propertys.size();
	  }

}

/**
 * Обеспечивает доступ к ссылке на отдельный элемент перечисления.
 */
public class EnumerationReference extends Ref{

	EnumerationReference(String id, Metadatas.Reference metaObject) {
		super(id, metaObject);
	}
	
	@Override
	public String toString() {
	    Metadatas.Enumeration meta = (Metadatas.Enumeration) getMetaObject();
	    List<Metadatas.Reference> propertys = meta.getPropertys();
	    Iterator<Metadatas.Reference> i = propertys.iterator(); 
	    while(i.hasNext()){
	      Metadatas.Reference property = i.next();
	      if(property.getId36().equals(getId())){
	        return property.getName();
	      }
	    }
	    // Returns null when no value of the enumeration has this id.
	    return null;
	}
	
	@Override
	String getTypeId() {
		return "E1";
	}

	@Override
	String getVidId() {
		// Metadata id in base 36, upper case, right-aligned to 4 characters; id 100 gives "  2S".
		return String.format("%1$4S", Integer.toString(getMetaObject().getId(), 36));
	}
	
}

public interface Account {

	public abstract boolean isMark();

}

public interface Catalog {

	public abstract boolean isMark();

	public abstract Object getAttribute(String name);

	public abstract Object getAttribute(int number);
	
	public abstract void setDate(Date date);

	public abstract CatalogReference getOwner();

	public abstract CatalogReference getParent();

	public abstract boolean isFolder();

	public abstract String getCode();

	public abstract String getName();

}

public interface Document {

	public abstract boolean isMark();

	public abstract String getNumber();

	public abstract Date getDate();

	public abstract Object getAttribute(String name);
	
	public abstract Position getPosition();
	
	/**
	 * Проверяет, проведен ли документ 
	 * @return true если проведен
	 */
	public abstract boolean isClosed();

}

/**
 * Интерфейс объектов, которые не найдены в базе
 * данных, или же объекты, ссылка на которые ещё не задана.
 */
public interface Null {

}
}

package j1c.ru;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class V7 {
	private Metadatas metaData;

	public final class NullOperationReference extends OperationReference implements Null {
		NullOperationReference() {
			super("     0   ");
		}
		
		@Override
		public String toString() {
			return "";
		}
	}
	public final class NullDocumentReference extends DocumentReference implements Null {
		NullDocumentReference(Metadatas.Reference metaObject) {
			super("     0   ", metaObject);
		}
		
		@Override
		public String toString() {
			return "";
		}
	}

	public interface Document {
		boolean isMark();
		String getNumber();
		Date getDate();
		Object getAttribute(String name);
		Position getPosition();
		boolean isClosed();
	}
	public interface Null {
	}
	public class DocumentObject extends Obj implements Document {
	
		private boolean newObject;
		private OperationReference operation;
		private int action = 0;
		private int row;
		
		private HashSet<Metadatas.Register> movementRegisters = new HashSet<Metadatas.Register>();
		
		private boolean changeDatail;
		private boolean isPeriodic;
		private boolean createOperation;
		private boolean writeOperation;
		private boolean isMark;
		private Date date;
		private String number;
		private boolean isClosed;
		private boolean closing;
		
		public void setDate(Date date) {
			this.date = date;
		}
		
		public void setNumber(String number) {
			this.number = number;
		}
		
		public void setRow(int row) {
			this.row = row;
		}
		
		/**
		 * The flag can change only when the document metadata allows creating an operation (value
		 * 1). Otherwise the call is ignored.
		 */
		public void setCreateOperation(boolean createOperation) {
			Metadatas.Document meta = (Metadatas.Document)getMetaObject();
			if (meta.getCreateOperation() == 1) this.createOperation = createOperation;
		}
		public boolean isCreateOperation() {
			return createOperation;
		}
		private HashMap<String, Property> cAttributes = new HashMap<String, Property>();
		private HashMap<String, Property> attributes = new HashMap<String, Property>();
		private ArrayList<DocumentString> details = new ArrayList<DocumentString>();
		
		private void journRead() {
			List<Metadatas.CommonProperty> cPropertys = metaData.selectTypes("ОбщийРеквизит");
			String query = "select * from _1sjourn (nolock) where iddoc=:iddoc";
			RecordSet rs = new RecordSet();
			rs.setParameter("iddoc", getRef());
			ResultSet result = rs.executeQuery(query);
			boolean existOperation = false;
			if (result.next()) {
				date = new Position(result.getString("date_time_iddoc")).getDate();
				number = result.getString("docno");
				// The closed column is a bit set. Only bit 1 is read back into isClosed; bit 4,
				// which getClose adds for accounting documents, is not kept in any field.
				isClosed = (result.getInt("closed") & 1) == 1;
				isMark = result.getBoolean("ismark");
				// The appcode bits read here match those that getAppCode writes back: 8 means
				// periodic, 16 means a linked operation exists, and 32 means writeOperation.
				isPeriodic = (result.getInt("appcode") & 8) == 8;
				existOperation = (result.getInt("appcode") & 16) == 16;
				writeOperation = (result.getInt("appcode") & 32) == 32;
				// Common properties are split by isSelection. Selection ones are stored in the
				// journal row, and the rest in the document header (see dhRead). journUpdate and
				// dhUpdate write them back along the same split.
				for(Iterator<Metadatas.CommonProperty> i = cPropertys.iterator(); i.hasNext();) {
					Metadatas.CommonProperty cProperty = i.next();
					if (cProperty.isSelection()) {
						cAttributes.put(cProperty.getName(), result.getProperty("sp" + cProperty.getId(), cProperty));
					}
				}
				List<Metadatas.Register> registers = metaData.selectTypes("Регистр");
				for(Iterator<Metadatas.Register> i = registers.iterator(); i.hasNext();) {
					Metadatas.Register reg = i.next();
					if (result.getBoolean("rf" + reg.getId())) {
						movementRegisters.add(reg);
					}
				}
			}
			// If no journal row was found, existOperation stays false and the document gets a Null
			// operation.
			if (existOperation) {
				result = rs.executeQuery("select * from _1soper (nolock) where docid=:iddoc");
				result.next();
				operation = new OperationReference(result.getString("docid"));
			} else {
				operation = new NullOperationReference();
			}
		}
		private void dhRead() {
			Metadatas.Document meta = (Metadatas.Document)getMetaObject();
			List<Metadatas.CommonProperty> cPropertys = metaData.selectTypes("ОбщийРеквизит");
			List<Metadatas.Qualifier> hPropertys = meta.getPropertys();
			
			String query = "select * from $Документ." + meta.getName() + " (nolock) where iddoc=:id";
			RecordSet rs = new RecordSet();
			rs.setParameter("id", getRef());
			ResultSet result = rs.executeQuery(query);
			if (result.next()) {
				for(Iterator<Metadatas.CommonProperty> i = cPropertys.iterator(); i.hasNext();) {
					Metadatas.CommonProperty cProperty = i.next();
					if (!cProperty.isSelection()) {
						cAttributes.put(cProperty.getName(), result.getProperty("sp" + cProperty.getId(), cProperty));
					}
				}
				for(Iterator<Metadatas.Qualifier> i = hPropertys.iterator(); i.hasNext();) {
					Metadatas.Qualifier hProperty = i.next();
					attributes.put(hProperty.getName(), result.getProperty("sp" + hProperty.getId(), hProperty));
				}
			}
		}
		
		private void dtRead() {
			details.clear();
			Metadatas.Document meta = (Metadatas.Document)getMetaObject();
			// If the document has no detail columns, no query runs and the row list stays empty.
			if (meta.getDetail().size() == 0) {
				return ;
			}
			String query = "select * from $ДокументСтроки." + meta.getName() + " (nolock) where iddoc=:id order by lineno_";
			RecordSet rs = new RecordSet();
			rs.setParameter("id", getRef());
			ResultSet result = rs.executeQuery(query);
			while (result.next()) {
				DocumentString row = new DocumentString((Metadatas.Document)getMetaObject());
				row.readAttributes(result);
				details.add(row);
			}
		}
		@Override
		public void setRef(Ref ref) {
			super.setRef(ref);
			// A Null reference means the document is not stored yet, so fields are reset to
			// defaults instead of being read from the database.
			if (ref instanceof Null) {
				initAttributes();
			} else {
				readAttibute();
			}
		}
		
		public DocumentObject(String metaName) {
			super(metaData.getDocument(metaName));
			initAttributes();
		}
		
		private DocumentObject(Metadatas.Reference metaObject) {
			super(metaObject);
			initAttributes();
		}
		/**
		 * Each step fills its own part of the state: journal fields and selection properties, then
		 * header properties, then rows.
		 */
		private void readAttibute() {
			journRead();
			dhRead();
			dtRead();
		}
		/**
		 * newObject is set only after setRef, because setRef calls initAttributes, which resets it
		 * to false.
		 */
		@Override
		public void newObject() {
			setRef(new NullDocumentReference(getMetaObject()));
			createNumber();
			newObject = true;
		}
		

		/**
		 * This gives 1 if the document is closed, plus 4 for accounting documents. A closed
		 * accounting document gives 5.
		 */
		private int getClose() {
			Metadatas.Document meta = (Metadatas.Document)getMetaObject();
			int close = 0;
			if (isClosed) close++;
			if (meta.isAccountingRecording()) {
				close += 4;
			}
			return close;
		}
		/**
		 * This rebuilds the appcode bit set from metadata and state: 1 is operative, 2 is staff, 4
		 * is accounting, 8 is periodic, 16 means the operation is not Null, and 32 is
		 * writeOperation. For example, an operative and accounting document with periodic values
		 * gives 1+4+8=13.
		 */
		private int getAppCode() {
			Metadatas.Document meta = (Metadatas.Document)getMetaObject();
			int appCode = 0;
			if (meta.isOperativeRecording()){
				appCode++;
			}
			if (meta.isStaffRecording()) {
				appCode += 2;
			}
			if (meta.isAccountingRecording()) {
				appCode += 4;
			}
			if (isPeriodic) {
				appCode += 8;
			}
			if (!(operation instanceof Null)) {
				appCode += 16;
			}
			if (writeOperation) {
				appCode += 32;
			}
			return appCode;
		}
		/**
		 * attributes is cleared, but cAttributes is not; each common property entry is overwritten
		 * by put instead. The date defaults to the current time.
		 */
		private void initAttributes() {
			newObject = false;
			isMark = false;
			date = new Date(System.currentTimeMillis());
			number = "";
			createOperation = false;
			operation = new NullOperationReference();
			
			Metadatas.Document meta = (Metadatas.Document)getMetaObject();
			attributes.clear();
			List<Metadatas.CommonProperty> sample = metaData.selectTypes("ОбщийРеквизит");
			for(Iterator<Metadatas.CommonProperty> i = sample.iterator(); i.hasNext();) {
				Metadatas.CommonProperty property = i.next();
				cAttributes.put(property.getName(), new Property(property));
			}
			List<Metadatas.Qualifier> sample2 = meta.getPropertys();
			for(Iterator<Metadatas.Qualifier> i = sample2.iterator(); i.hasNext();) {
				Metadatas.Qualifier property = i.next();
				attributes.put(property.getName(), new Property(property));
			}
		}
		private void createNumber() {
			// Reading the current maximum and generating the next number happen inside one
			// transaction.
			startTransaction();
			blockX("_1sjourn");
			Metadatas.Document meta = (Metadatas.Document)getMetaObject();
			RecordSet rs = new RecordSet();
			rs.setParameter("prefix", getPrefix());
			// The start number is zero padded to the code length, so a length of 5 gives "00000".
			// isnull falls back to it when neither the journal nor _1sdnlock has a number for this
			// prefix.
			rs.setParameter("startno", String.format("%1$0" + meta.getLengthCode() + "d", 0));
			rs.setParameter("viddoc", meta.id);
			ResultSet result = rs.executeQuery("declare @docnum char(24)\n" + 
					"select isnull(max(docno),:startno) from\n" + 
					"(select max(docno) as docno from _1sjourn with (nolock) where iddocdef=:viddoc and dnprefix=:prefix\n" + 
					"union\n" + 
					"select docno as docno from _1sdnlock with (nolock) where dnprefix=:prefix) as tmp");
			result.next();
			number = generateNewNumber(result.getString(1));
			commitTransaction();
		}
		
		/**
		 * This collects document references from common properties, header properties and every
		 * row, without duplicates. The returned list is read only.
		 */
		private List<Map.Entry<Integer, Property>> getParentDocuments() {
			ArrayList<Map.Entry<Integer, Property>> result = new ArrayList<Map.Entry<Integer, Property>>();
			for(Iterator<Property> i = cAttributes.values().iterator(); i.hasNext();) {
				Property property = i.next();
				addParent(result, property);
			}
			for(Iterator<Property> i = attributes.values().iterator(); i.hasNext();) {
				Property property = i.next();
				addParent(result, property);
			}
			for(Iterator<DocumentString> i = details.iterator(); i.hasNext();) {
				DocumentString row = i.next();
				for(Iterator<Property> j = row.attributes.values().iterator(); j.hasNext();) {
					Property property = j.next();
					addParent(result, property);
				}
			}
			return Collections.unmodifiableList(result);
		}
		
		/**
		 * Only values that are document references are collected. A property already in the list,
		 * by equals, is skipped, and every entry gets key 0.
		 */
		private void addParent(ArrayList<Map.Entry<Integer, Property>> result, Property property) {
			if (property.getValue() instanceof DocumentReference) {
				boolean exist = false;
				for(Iterator<Map.Entry<Integer, Property>> m = result.iterator(); m.hasNext();) {
					if (m.next().getValue().equals(property)) {
						exist = true;
						break;
					}
				}
				if (!exist) { 
					result.add(new AbstractMap.SimpleEntry<Integer, Property>(0, property));
				}
			}
		}
		private void journUpdate() {
			RecordSet rs = new RecordSet();
			// verstamp is incremented on every journal update.
			String query = "update _1sjourn set date_time_iddoc=:position~,appcode=:appcode,docno=:docno, closed=:closed, ismark=:ismark, verstamp=verstamp+1";
			ArrayList<Property> cPropertys = new ArrayList<Property>();
			
			
			for(Iterator<Property> i = cAttributes.values().iterator(); i.hasNext();) {
				Property property = i.next();
				if (((Metadatas.CommonProperty)property.getMetaObject()).isSelection()) {
					cPropertys.add(property);
				}
			}
			for(Iterator<Property> i = cPropertys.iterator(); i.hasNext();) {
				Property property = i.next();
				query += ",sp" + property.getId() + "=:sp" + property.getId() + "v";
				rs.setParameter("sp" + property.getId() + "v", String.valueOf(property.toInnerValue()));
				// A tsp column is written only for properties with isUndefine set.
				if (property.isUndefine()) {
					query += ",tsp" + property.getId() + "=:tsp" + property.getId() + "v";
					rs.setParameter("tsp" + property.getId() + "v", String.valueOf(property.getTSP()));
				}
			}
			// Register flags are only ever set to 1 here; a register removed from the set does not
			// clear its flag.
			for(Iterator<Metadatas.Register> r = movementRegisters.iterator(); r.hasNext();) {
				Metadatas.Register register = r.next();
				query += ",rf" + register.getId() + "=1";
			}
			query += "\nwhere iddoc=:id";
			rs.setParameter("position", getPosition());
			rs.setParameter("appcode", getAppCode());
			rs.setParameter("id", getRef().getId());
			rs.setParameter("docno", getNumber());
			rs.setParameter("closed", getClose());
			rs.setParameter("ismark", isMark() ? 1 : 0);
			rs.executeUpdate(query);
			crdocWrite(1, date, getParentDocuments());
			crdocWrite(1, date, getSelectects(cPropertys));
		}
		
		private void dhUpdate() {
			Metadatas.Document meta = (Metadatas.Document)getMetaObject();
			// The first assignment, iddoc=:id, lets every following column be appended with a
			// leading comma.
			String query = "update $Документ." + meta.getName() + "\n" +
			"set iddoc=:id";
			RecordSet rs = new RecordSet();
			ArrayList<Property> cPropertys = new ArrayList<Property>();
			for(Iterator<Property> i = cAttributes.values().iterator(); i.hasNext();) {
				Property property = i.next();
				if (!((Metadatas.CommonProperty)property.getMetaObject()).isSelection()) {
					cPropertys.add(property);
					query += ",sp" + property.getId() + "=:sp" + property.getId() + "v";
					rs.setParameter("sp" + property.getId() + "v", String.valueOf(property.toInnerValue()));
					if (property.isUndefine()) {
						query += ",tsp" + property.getId() + "=:tsp" + property.getId() + "v";
						rs.setParameter("tsp" + property.getId() + "v", String.valueOf(property.getTSP()));
					}
				}
			}
			for(Iterator<Property> i = attributes.values().iterator(); i.hasNext();) {
				Property property = i.next();
				cPropertys.add(property);
				query += ",sp" + property.getId() + "=:sp" + property.getId() + "v";
				rs.setParameter("sp" + property.getId() + "v", String.valueOf(property.toInnerValue()));
				if (property.isUndefine()) {
					query += ",tsp" + property.getId() + "=:tsp" + property.getId() + "v";
					rs.setParameter("tsp" + property.getId() + "v", String.valueOf(property.getTSP()));
				}
			}
			
			// Detail columns marked as totals are stored in the header as the sum over rows.
			for(Iterator<Metadatas.TableProperty> i = meta.detail.iterator(); i.hasNext();) {
				Metadatas.TableProperty property = i.next();
				if (property.isTotal()) {
					query += ",sp" + property.getId() + "=:sp" + property.getId() + "v";
					rs.setParameter("sp" + property.getId() + "v", String.valueOf(total(property.getName())));
				}
			}
			query += " where iddoc=:id";
			rs.setParameter("id", getRef());
			rs.executeUpdate(query);
			crdocWrite(1, date, getParentDocuments());
			crdocWrite(1, date, getSelectects(cPropertys));
		}
		public void removeRow(int indexRow) {
			// Valid indexes are 0 to countRows()-1. Any other index throws ExceptionAPI.
			if (indexRow < details.size() && indexRow >= 0) {
				details.remove(indexRow);
				changeDatail = true;
			} else {
				throw new ExceptionAPI("Индекс строки не входит в диапазон номеров строк документа");
			}
		}
		
		public DocumentString newString() {
			return new DocumentString((Metadatas.Document)getMetaObject());
		}
		
		public void putRow(DocumentString row) {
			details.add(row);
			changeDatail = true;
		}
		
		public void clearRow() {
			details.clear();
			changeDatail = true;
		}
		
		/**
		 * This returns a read-only view. Changes must go through putRow, removeRow or clearRow so
		 * that dtUpdate knows to rewrite the rows.
		 */
		public List<DocumentString> getRows() {
			return Collections.unmodifiableList(details);
		}
		
		public DocumentString getRow(int indexRow) {
			if (indexRow < details.size() && indexRow >= 0) {
				return (DocumentString) details.get(indexRow);
			} else {
				throw new ExceptionAPI("Индекс строки не входит в диапазон номеров строк документа");
			}
		}
		
		public int countRows() {
			return details.size();
		}
		private void dtUpdate() {
			// Rows are written only after putRow, removeRow or clearRow have changed them.
			if (!changeDatail) return ;
			Metadatas.Document meta = (Metadatas.Document)getMetaObject();
			// All stored rows are deleted and then inserted again in list order, numbered from 1.
			// This means removing a row renumbers the rows after it.
			String query = "delete from $ДокументСтроки." + meta.getName() + " where iddoc=:iddoc\n";
			// The same RecordSet is reused for every row, so each row's parameters replace those
			// of the previous row under the same names.
			RecordSet rs = new RecordSet();
			rs.setParameter("iddoc", ((Ref)getRef()).id);
			rs.executeUpdate(query);
			int line = 1;
			// This collects properties across all rows for getSelectects.
			ArrayList<Property> cProperties = new ArrayList<Property>();
			for(Iterator<DocumentString> k = details.iterator(); k.hasNext();) {
				query = "insert into $ДокументСтроки." + meta.getName() + " " + 
				"(iddoc,lineno_";
				String strValues = "," + (line++);
				DocumentString row = k.next();
				
				for(Iterator<Property> i = row.attributes.values().iterator(); i.hasNext();) {
					Property property = i.next();
					cProperties.add(property);
					query += ",sp" + property.getId();
					strValues += ",:sp" + property.getId() + "v";
					rs.setParameter("sp" + property.getId() + "v", String.valueOf(property.toInnerValue()));
					if (property.isUndefine()) {
						query += ",tsp" + property.getId();
						strValues += ",:tsp" + property.getId() + "v";
						rs.setParameter("tsp" + property.getId() + "v", String.valueOf(property.getTSP()));
					}
				}
				
				query += ") values(:iddoc" + strValues + ")";
				rs.setParameter("iddoc", ((Ref)getRef()).id);
				rs.executeUpdate(query);
			}
			
			crdocWrite(1, date, getParentDocuments());
			crdocWrite(1, date, getSelectects(cProperties));
		}
		
		protected void closing() {
			
		}
		
		/**
		 * The property must exist and be periodic, and the closing flag must be false. Otherwise
		 * the method throws.
		 */
		protected void setPropertyCatalog(CatalogReference catalog, String nameProperty, Object value, Date date, String nameType,
				int length, int precision) {
			Metadatas.Catalog meta = (Metadatas.Catalog) catalog.getMetaObject();
			Metadatas.Property property = meta.getProperty(nameProperty);
			if (property == null) {
				throw new ExceptionAPI("У справочника '" + meta.getName() + "' нет реквизита '" + nameProperty + "'");
			}
			if (!property.isPeriodical()) {
				throw new ExceptionAPI("У справочника '" + meta.getName() + "' реквизит '" + nameProperty + "' не является периодическим");
			}
			if (closing) {
				throw new ExceptionAPI("Метод можно вызывать только из модуля проведения");
			}
			String query = "update _1sjourn set appcode=appcode|8\n" + 
			"insert into _1sconst (objid, id, date, value, docid, time, actno, lineno_,tvalue)\n" + 
			"values (:objid,:id,:date~~,:value,:docid,:time,:actno,:row,'   ')";
			RecordSet rs = new RecordSet();
			rs.setParameter("value", String.valueOf(property.toInnerValue(value)));
			rs.setParameter("objid", catalog);
			rs.setParameter("id", property.getId());
			rs.setParameter("date", date);
			rs.setParameter("docid", getRef());
			rs.setParameter("time", getPosition().getSeconds());
			// action numbers these entries 1, 2, 3 and so on, in call order for this object.
			rs.setParameter("actno", ++action);
			rs.setParameter("row", row);
			rs.executeUpdate(query);
			// This keeps bit 8 set when getAppCode next rebuilds appcode.
			isPeriodic = true;
		}
		
	}
	
	
}

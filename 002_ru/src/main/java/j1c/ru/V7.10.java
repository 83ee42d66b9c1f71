package j1c.ru;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class V7 {
	private Metadatas metaData;
	private _1SSystem _1ssystem;

	public final class NullCatalogReference extends CatalogReference implements
			Null {
		public NullCatalogReference(final Metadatas.Reference metaObject) {
			// A fixed nine-character id that stands for an empty reference. toString prints it as
			// "".
			super("     0   ", metaObject);
		}

		@Override
		public String toString() {
			return "";
		}
	}

	public interface Catalog {
		boolean isMark();
		Object getAttribute(String name);
		Object getAttribute(int number);
		void setDate(Date date);
		CatalogReference getOwner();
		CatalogReference getParent();
		boolean isFolder();
		String getCode();
		String getName();
	}

	public interface Null {
	}

	public class CatalogObject extends Obj implements Catalog {
		private boolean newObject;
		boolean isMark;
		private Date date;
		private boolean isFolder;
		private String code;
		private String name;
		private CatalogReference parent;
		private CatalogReference owner;

		// Атрибуты
		private HashMap<String, Property> attributes = new HashMap<String, Property>();

		private void readPropertys() {
			readNonPeriodical();
			readPeriodical();
		}

		private void readPeriodical() {
			final RecordSet rs = new RecordSet();
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			final List<Metadatas.Property> sample = meta.getPeriodicalPropertys();
			// With no periodic properties or no date, the periodic attributes keep the defaults
			// from initAttribute until setDate supplies a date.
			if (sample.size() == 0 || date==null) {
				return;
			}

			for (final Metadatas.Property property : sample) {
				String query = "select $ПоследнееЗначение."
					+ meta.getName() + "." + property.getName() + "(:id,:date)";
				rs.setParameter("id", this.getRef());
				rs.setParameter("date", date);
				final ResultSet result = rs.executeQuery(query);
				result.next();
				attributes.put(property.getName(), result.getProperty(1, property));
			}
		}

		private void readNonPeriodical() {
			final RecordSet rs = new RecordSet();
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			// The optional columns are added under the same metadata conditions as the reads
			// below. A column read without being selected would fail.
			String query = "select t.ismark";
			if (meta.lengthCode > 0) {
				query += ", t.code";
			}
			if (meta.lengthName > 0) {
				query += ", t.descr";
			}
			if (meta.getCountLevel() > 1) {
				query += ", t.parentid, t.isfolder";
			}
			if (meta.getOwner() != null) {
				query += ", t.parentext";
			}
			for (final Metadatas.Property property : meta.getNonPeriodicalPropertys()) {
				query += ", $t." + property.getName() + " as "
						+ property.getName();
			}
			query += "\nfrom $Справочник." + meta.getName()
					+ " as t with (nolock) where t.id=:id";
			rs.setParameter("id", this.getRef());
			final ResultSet result = rs.executeQuery(query);
			result.next();
			isMark = result.getBoolean("ismark");
			if (meta.getLengthCode() > 0) {
				code = result.getString("code");
			}
			if (meta.getLengthName() > 0) {
				name = result.getString("descr");
			}
			if (meta.getCountLevel() > 1) {
				parent = (CatalogReference) result.getRef("parentid",
						this.getMetaObject());
				isFolder = result.getBoolean("isfolder");
			}
			if (meta.getOwner() != null) {
				owner = (CatalogReference) result.getRef("parentext",
						meta.getOwner());
			}
			for (final Metadatas.Property property : meta.getNonPeriodicalPropertys()) {
				attributes.put(property.getName(),
						result.getProperty(property.getName(), property));
			}
		}

		@Override
		public String toString() {
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			switch (meta.getPresentation()) {
			// Presentation 1 shows the code and 2 shows the name; any other value gives an empty
			// string.
			case 1:
				return this.getCode();
			case 2:
				return this.getName();
			}
			return "";
		}

		@Override
		String getPrefix() {
			// The space flag and width 10 right-align the catalog id; e.g. id 12 gives "
			// 12".
			return String.format("%1$ 10d", this.getMetaObject().getId());
		}

		public CatalogObject(final String name) {
			super(V7.this.metaData.getCatalog(name));
			initAttribute();
		}

		private CatalogObject(final Metadatas.Reference metaObject) {
			super(metaObject);
			initAttribute();
		}

		@Override
		public void setRef(final Ref ref) {
			super.setRef(ref);
			if (ref instanceof Null) {
				initAttribute();
			} else {
				readPropertys();
			}
		}

		@Override
		public void newObject() {
			// setRef with a Null reference runs initAttribute, which clears newObject and resets
			// code to "". That is why createCode and the newObject flag must follow this call.
			this.setRef(new NullCatalogReference(this.getMetaObject()));
			createCode();
			newObject = true;
		}

		private void initAttribute() {
			newObject = false;
			isMark = false;
			code = "";
			// Defaults for an unpositioned object. Parent and owner start as Null references,
			// never as null.
			name = "новый";
			parent = new NullCatalogReference(this.getMetaObject());
			owner = new NullCatalogReference(this.getMetaObject());
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			for (final Metadatas.Property property : meta.getPropertys()) {
				attributes.put(property.getName(), new Property(property));
			}
		}

		private void createCode() {
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			if (meta.getLengthCode() > 0) {
				// The exclusive lock on the catalog table keeps concurrent callers from reading
				// the same maximum code.
				startTransaction();
				blockX("sc" + metaObject.getId());
				final RecordSet rs = new RecordSet();
				rs.setParameter("prefix", getPrefix());
				// Used when neither the catalog nor the reserved numbers hold a code; e.g.
				// lengthCode 5 gives "00000".
				rs.setParameter("first",
						String.format("%1$0" + meta.getLengthCode() + "d", 0));
				ResultSet result = rs
						.executeQuery("select isnull(max(t.code),:first)\n"
								+ "from (select max(t1.code) as code\n"
								+ "\tfrom $Справочник." + meta.getName()
								+ " as t1 with (nolock)\n" + "\tunion\n"
								+ "\tselect t2.docno as code from _1sdnlock as t2 where t2.dnprefix=:prefix) as t");
				result.next();
				code = generateNewNumber(result.getString(1));
				commitTransaction();
			}
		}

		public void setParent(final CatalogReference parent) {
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			// Only multi-level catalogs have a parent column.
			if (meta.getCountLevel() == 1) {
				throw new ExceptionAPI("Справочник '" + meta.toString()
						+ "' является одноуровневым");
			}
			if (parent.isFolder()) {
				throw new ExceptionAPI("Элемент '" + parent.toString()
						+ "' не является группой");
			}
			this.parent = parent;
		}

		public void setOwner(final CatalogReference owner) {
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			// Only subordinate catalogs have an owner column. The owner must belong to the
			// configured owner catalog.
			if (meta.getOwner() == null) {
				throw new ExceptionAPI("Справочник '" + meta.toString()
						+ "' не является подчиненным");
			}
			if (!meta.getOwner().equals(owner.getMetaObject())) {
				throw new ExceptionAPI("Справочник <" + meta.toString()
						+ "> не является подчиненным справочнику "
						+ "<" + owner.getMetaObject().toString() + ">");
			}
			this.owner = owner;
		}

		public void setAttribute(final String name, final Object value, final Date date, final DocumentReference document) {
			// attributes.get returns null for an unknown name, and the resulting
			// NullPointerException becomes an ExceptionAPI.
			try {
				attributes.get(name).setValue(value,date,document);
			} catch (NullPointerException e) {
				throw new ExceptionAPI("Неизвестное имя реквизита");
			}
		}

		public void setAttribute(final String name, final Object value, final Date date) {
			try {
				attributes.get(name).setValue(value,date);
			} catch (NullPointerException e) {
				throw new ExceptionAPI("Неизвестное имя реквизита");
			}
		}

		public void setAttribute(final String name, final Object value) {
			try {
				attributes.get(name).setValue(value);
			} catch (NullPointerException e) {
				throw new ExceptionAPI("Неизвестное имя реквизита");
			}
		}

		private List<Property> selectNonPeriodicalPropertys() {
			final ArrayList<Property> result = new ArrayList<Property>();
			for (Property property : attributes.values()) {
				if(!property.isPeriodical()) result.add(property);
			}
			return Collections.unmodifiableList(result);
		}

		private List<Property> selectPeriodicalPropertys() {
			final ArrayList<Property> result = new ArrayList<Property>();
			for (Property property : attributes.values()) {
				if(property.isPeriodical()) result.add(property);
			}
			return Collections.unmodifiableList(result);
		}

		private void constUpdate() {
			List<Property> sample = selectPeriodicalPropertys();
			if(sample.size()==0) return;
			final RecordSet rs = new RecordSet();
			// Each periodic property is written as a row in _1sconst.
			this.block("_1sconst");
			for(Property property : sample) {
				// The old value for this object, property and date is deleted first, so the insert
				// leaves at most one row per key.
				String query = "delete from _1sconst where objid=:id and id=" + property.getId() + " and date=:date";
				rs.setParameter("date", property.getDate());
				rs.executeUpdate(query);
				query = "insert into _1sconst (objid,id,date,value,docid,time,actno,lineno_,tvalue)\n"+
					       "values (:id,"+property.getId()+",:date,:value,:doc,0,0,0,:tsp)";
			    rs.setParameter("id", this.getRef());
			    rs.setParameter("emptyRef", "     0   ");
			    rs.setParameter("date", property.getDate());
			    rs.setParameter("value", property);
			    final DocumentReference doc = property.getDocument();
			    rs.setParameter("doc", doc);
			    rs.setParameter("time", (doc==null?0:doc.getPosition().getSeconds()));
			    rs.setParameter("tsp", property.getTSP());
				rs.executeUpdate(query);
			}
		}

		private void scInsert() {
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			final RecordSet rs = new RecordSet();
			rs.setParameter("id", meta.getId());
			ResultSet result = rs.executeQuery("declare @id char(9)\n"
					+ "exec _1sp__1SUIDCTL_GetMaxID :id, @id output\n"
					+ "select @id");
			result.next();
			// Only the first six characters hold the base-36 counter; they are space-padded, so
			// they are trimmed before parsing.
			int uMaxId = Integer.valueOf(result.getString(1).substring(0, 6)
					.trim(), 36);
			result = rs.executeQuery("declare @id char(9)\n" + "exec _1sp_SC"
					+ meta.getId() + "_MaxID @id output\n" + "select @id");
			result.next();
			int cMaxId = Integer.valueOf(result.getString(1).substring(0, 6)
					.trim(), 36);
			result = rs.executeQuery("select max(row_id) from $Справочник."
					+ meta.getName());
			result.next();
			int rowId = result.getInt(1);
			// the new id is the next base-36 number after the largest one in use, followed by the database sign
			int newIdInt = Math.max(uMaxId, cMaxId);
			newIdInt = Math.max(newIdInt, rowId);
			newIdInt++;
			String newId = String.format("%1$6S%2$3S", Integer.toString(
					newIdInt, 36), V7.this._1ssystem.getDbsign());
			String query = "insert into $Справочник." + this.getMetaObject().getName() + " (id,ismark,verstamp";
			if (meta.getLengthCode() > 0) {
				query += ",code";
			}
			if (meta.getLengthName() > 0) {
				query += ",descr";
			}
			if (meta.getCountLevel() > 1) {
				query += ",parentid,isfolder";
			}
			if (meta.getOwner() != null) {
				query += ",parentext";
			}
			final List<Property> sample = selectNonPeriodicalPropertys();
			// The column names here and the values below come from the same list, so their order
			// lines up even though it follows HashMap iteration.
			for (final Property property : sample) {
				query += ",sp" + property.getId();
				if (property.isUndefine())
					query += ",tsp" + property.getId();
			}
			// verstamp always starts at 0 for a new row.
			query += ") values (:id,"+(isMark?"1":"0")+",0";
			rs.setParameter("id", newId);
			if (meta.getLengthCode() > 0) {
				query += ",:code";
				rs.setParameter("code", this.getCode());
			}
			if (meta.getLengthName() > 0) {
				query += ",:descr";
				rs.setParameter("descr", this.getName());
			}
			if (meta.getCountLevel() > 1) {
				// isfolder is stored as 1 for a folder and 2 for an element.
				query += ",:parentid," + (isFolder ? "1" : "2");
				rs.setParameter("parentid", meta.toInnerValue(parent));
			}
			if (meta.getOwner() != null) {
				query += ",:parentext";
				rs.setParameter("parentext", meta.getOwner().toInnerValue(owner));
			}
			for (final Property property : sample) {
				query += ",:sp" + property.getId() + "v";
				rs.setParameter("sp" + property.getId() + "v", property.toInnerValue());
				if (property.isUndefine()) {
					query += ",:tsp" + property.getId() + "v";
					rs.setParameter("tsp" + property.getId() + "v", property.getTSP());
				}
			}
			query += ")";
			rs.executeUpdate(query);
			rs.setParameter("id", meta.getId());
			rs.setParameter("newid", newId);
			// Records the new id as the catalog's maximum, so the next insert starts above it.
			rs.executeUpdate("exec _1sp__1SUIDCTL_SetMaxID :id, :newid");
			rs.setParameter("id", newId);
			result = rs.executeQuery("select * from sc" + this.metaObject.getId() + " (nolock) where id=:id");
			result.next();
			// This calls super.setRef so that readPropertys does not run and the values just
			// written stay in memory.
			super.setRef((Ref)result.getRef("id", this.metaObject));
		}

		private void scUpdate() {
			final RecordSet rs = new RecordSet();
			// Takes the catalog's exclusive table lock through its stored procedure before
			// updating.
			rs.executeUpdate("exec _1sp_SC" + this.getMetaObject().getId()
					+ "_TLockX");
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			// verstamp is incremented on every update.
			String query = "update $Справочник." + meta.getName() + " set verstamp=verstamp+1";
			if (meta.getLengthCode() > 0) {
				query += ",code=:code";
				rs.setParameter("code", code);
			}
			if (meta.getLengthName() > 0) {
				query += ",descr=:name";
				rs.setParameter("name", name);
			}
			if (meta.getCountLevel() > 1) {
				query += ",parentid=:parentid,isfolder=" + (isFolder ? "1" : "2");
				rs.setParameter("parentid", meta.toInnerValue(parent));
			}
			if (meta.getOwner() != null) {
				query += ",parentext=:parentext";
				rs.setParameter("parentext", meta.getOwner().toInnerValue(owner));
			}
			final List<Property> sample = selectNonPeriodicalPropertys();
			for (final Property property : sample) {
				query += ",sp" + property.getId() + "=:sp" + property.getId() + "v";
				rs.setParameter("sp" + property.getId() + "v", property.toInnerValue());
				if (property.isUndefine()) {
					query += ",tsp" + property.getId() + "=:tsp" + property.getId() + "v";
					rs.setParameter("tsp" + property.getId() + "v", property.getTSP());
				}
			}
			query += " where id=:id";
			rs.setParameter("id", this.getRef());
			rs.executeUpdate(query);
		}

		public void write() {
			// A new object gives its reserved number back before the insert, inside the same
			// write, that stores the code.
			if (newObject) {
				releaseNumber(this.code);
				startTransaction();
				blockX("sc" + this.metaObject.getId());
				scInsert();
				constUpdate();
				commitTransaction();
				// The flag is cleared only after commit, so a failed insert leaves the object
				// still marked as new.
				newObject = false;
			} else if (this.getRef() instanceof Null) {
				throw new ExceptionAPI("Объект не спозиционирован");
			} else {
				startTransaction();
				blockX("sc" + this.metaObject.getId());
				scUpdate();
				constUpdate();
				commitTransaction();
			}
			notifyClients();
		}

		public void setCode(final String code) {
			this.code = code;
		}

		public String getCode() {
			// The field keeps the raw value; callers always get it trimmed.
			return code.trim();
		}

		public void setName(final String descr) {
			this.name = descr;
		}

		public String getName() {
			return name.trim();
		}

		public boolean isFolder() {
			return isFolder;
		}

		public void setFolder(final boolean isFolder) {
			this.isFolder = isFolder;
		}

		/**
		 * An unknown name throws a NullPointerException here; no translation is done.
		 */
		public Object getAttribute(final String name) {
			return attributes.get(name).getValue();
		}

		/**
		 * The number is resolved through the metadata to a property name, then looked up by that
		 * name.
		 */
		public Object getAttribute(final int number) {
			final Metadatas.Catalog meta = (Metadatas.Catalog) this.getMetaObject();
			return attributes.get(meta.getProperty(number).getName()).getValue();
		}

		public boolean isMark() {
			return isMark;
		}

		@Override
		public CatalogReference getOwner() {
			return owner;
		}

		@Override
		public CatalogReference getParent() {
			return parent;
		}

		public void delete(final boolean completely) {
			if (this.getRef() instanceof Null) {
				throw new ExceptionAPI("Объект не спозиционирован");
			}
			startTransaction();
			blockX("sc" + this.metaObject.getId());
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this.getRef());
			// A complete delete removes the row; otherwise the row is only marked with ismark=1.
			if (completely)
				rs.executeUpdate("delete from $Справочник."
						+ this.getMetaObject().getName() + " where id=:id");
			else
				rs.executeUpdate("update $Справочник."
						+ this.getMetaObject().getName()
						+ " set ismark=1 where id=:id");
			commitTransaction();
		}

		@Override
		public void setDate(Date date) {
			this.date = date;
			readPeriodical();
		}
	}
}

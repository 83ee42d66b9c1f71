package j1c.ru;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class V7 {
	private Metadatas metaData;
	private HashMap<String, String> metaName;
	private File catalogDataBase;
	private DataBaseAccses dba;
	private Connection cn;

	public class AccountReference extends Ref implements Account {
		AccountReference(String id, Metadatas.Reference metaObject) {
			super(id, metaObject);
		}

		public Metadatas.AccountValue getMetaAccount() {
			Metadatas.Plan plan = (Metadatas.Plan) getMetaObject();
			Iterator<Metadatas.AccountValue> accounts = plan.accounts.iterator();
			while (accounts.hasNext()) {
				Metadatas.AccountValue acc = accounts.next();
				if (acc.getCode().equals(getCode()))
					return acc;
			}
			return null;
		}

		public int amountSubconto() {
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs
					.executeQuery("select * from _1saccs (nolock) where id=:id");
			int amount = 0;
			if (result.next()) {
				for (int i = 0; i < V7.this.metaData.getMaxSubconto(); i++) {
					if (result.getInt("sc" + i) != 0)
						amount++;
				}
				return amount;
			}
			return amount;
		}

		public SubcontoKindReference getSubcontoKind(int number) {
			if (number < 0 || number > this.amountSubconto() - 1)
				throw new ExceptionAPI(
						"\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043d\u043e\u043c\u0435\u0440\u0430 \u0441\u0443\u0431\u043a\u043e\u043d\u0442\u043e");
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs.executeQuery("select sc" + number
					+ " from _1saccs (nolock) where id=:id");
			if (result.next())
				return new SubcontoKindReference(result.getInt(1));
			else
				return new NullSubcontoKindReference();
		}

		public PlanReference getPlan() {

			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs
					.executeQuery("select * from _1saccs (nolock) where id=:id");
			if (result.next())
				return new PlanReference(result.getInt("planid"));
			else
				return new NullPlanReference();
		}

		public List<SubcontoKindReference> getSubcontoKinds() {
			ArrayList<SubcontoKindReference> result = new ArrayList<SubcontoKindReference>();
			for (int i = 0; i < this.amountSubconto(); i++) {
				SubcontoKindReference subcontoKind = this.getSubcontoKind(i);
				result.add(subcontoKind);
			}
			return Collections.unmodifiableList(result);
		}

		public <T extends Obj> Obj getObj() {
			return null;
		}

		@Override
		String getTypeId() {
			return "T1";
		}

		@Override
		String getVidId() {
			return String.format("%1$4S", Integer.toString(this.getMetaObject()
					.getId(), 36));
		}

		public String getCode() {
			String query = "select * from _1saccs with (nolock) where id=:id";
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs.executeQuery(query);
			if (result.next()) {
				String temp = result.getString("schkod").trim();
				return temp.substring(0, temp.length() - 1);
			} else
				return "";
		}

		public boolean defineConfiguration() {
			return getMetaAccount() == null ? false : true;
		}

		@Override
		public String toString() {
			return this.getCode();
		}

		@Override
		public boolean isMark() {
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs
					.executeQuery("select ismark&1 from _1saccs (nolock) where id=:id");
			if (result.next())
				return result.getBoolean(1);
			else
				return false;
		}

		public boolean isFolder() {
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs
					.executeQuery("select isfolder&1 from _1saccs (nolock) where id=:id");
			if (result.next())
				return result.getBoolean(1);
			else
				return false;
		}

		public int getAcctive() {
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs
					.executeQuery("select acctive from _1saccs (nolock) where id=:id");
			if (result.next())
				return result.getInt(1);
			else
				return 0;
		}

		public boolean isCurrency() {
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs
					.executeQuery("select schv&1 from _1saccs (nolock) where id=:id");
			if (result.next())
				return result.getBoolean(1);
			else
				return false;
		}

		public boolean isAmount() {
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs
					.executeQuery("select schkol&1 from _1saccs (nolock) where id=:id");
			if (result.next())
				return result.getBoolean(1);
			else
				return false;
		}

		public boolean isSingle() {
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs
					.executeQuery("select schsingle&1 from _1saccs (nolock) where id=:id");
			if (result.next())
				return result.getBoolean(1);
			return false;
		}

		public boolean isOnlyTurnover(int number) {
			if (number < 0 || number > V7.this.metaData.getMaxSubconto() - 1)
				throw new ExceptionAPI(
						"\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043d\u043e\u043c\u0435\u0440\u0430 \u0441\u0443\u0431\u043a\u043e\u043d\u0442\u043e");
			RecordSet rs = new RecordSet();
			rs.setParameter("id", this);
			ResultSet result = rs.executeQuery("select osc" + number
					+ " from _1saccs (nolock) where id=:id");
			if (result.next())
				return result.getBoolean(1);
			return false;
		}
	}

	public interface Account {
		public boolean isMark();
	}

	public abstract class Obj {
		private Ref ref = null;
		HashSet<String> blocks = new HashSet<String>();
		final Metadatas.Reference metaObject;

		public <T extends Metadatas.Reference> T getMetaObject() {
			return (T) this.metaObject;
		}

		/**
		 * Блокировка определённой таблицы 1с на чтение. Например
		 * _1SJOURNAL_TLock таблицы _1SJOURNAL.
		 * 
		 * @param block
		 *            - таблица на которую установить блокировку.
		 */
		void block(String block) {
			String _block = block.toUpperCase();
			if (!this.blocks.contains(_block)) {
				new RecordSet().executeUpdate(new StringBuilder("exec ")
						.append("_1sp_").append(_block).append("_TLock")
						.toString());
				this.blocks.add(_block);
			}
		}

		/**
		 * Блокировка определённой таблицы 1с на запись. Например
		 * _1SJOURNAL_TLockX таблицы _1SJOURNAL.
		 * 
		 * @param block
		 *            - таблица на которую установить блокировку.
		 */
		void blockX(String block) {
			String _block = block.toUpperCase();
			if (!this.blocks.contains(_block)) {
				new RecordSet().executeUpdate(new StringBuilder("exec ")
						.append("_1sp_").append(_block).append("_TLockX")
						.toString());
				this.blocks.add(_block);
			}
		}

		/**
		 * Включает режим неявных транзакций на SQL сервере.
		 */
		final void startTransaction() {
			RecordSet rs =new RecordSet();
			rs.executeUpdate("set implicit_transactions on");
		}
		/**
		 * Применить собранные транзакции к данным
		 */
		final void commitTransaction() {
			RecordSet rs =new RecordSet();
			rs.executeUpdate("IF @@TRANCOUNT > 0 COMMIT TRAN\n"+
								"set implicit_transactions off");
			//Совершив комит, сбрасываем список заблокированных таблиц
			blocks.clear();
		}
		/**
		 * Получить селекты, назначенные переданным реквизитам.
		 * @return неизменяемый список пар (идентификатор селекта, реквизит).
		 */
		List<Map.Entry<Integer, Property>> getSelectects(Collection<Property> propertys){
			ArrayList<Map.Entry <Integer, Property>> result =new ArrayList<Map.Entry<Integer,Property>>();
			final List<Metadatas.GrafSelect> grafs=V7.this.metaData.getGrafSelects();
			Iterator<Metadatas.GrafSelect> g=grafs.iterator();
			while (g.hasNext()) {
				Metadatas.GrafSelect graf = g.next();
				Iterator<Property> p=propertys.iterator();
				while (p.hasNext()) {
					Property property=p.next();
					if (graf.getRefers().contains(property.getMetaObject())){
						if (graf.isSelectEmpty() || !property.isNull()){
							boolean exist=false;
							Iterator<Map.Entry<Integer, Property>> m=result.iterator();
							while (m.hasNext()) {
								Map.Entry<Integer, Property> curMap=m.next();
								if (curMap.getKey().equals(graf.getId())&&curMap.getValue().equals(property)){
									exist=true;
									break;
								}
							}
							Map.Entry <Integer, Property> map=new AbstractMap.SimpleEntry<Integer, Property>(graf.getId(), property);
							if (!exist){
								result.add(map);
							}
						}
					}
				}
			}
			return Collections.unmodifiableList(result);
		}
		/**
		 * Записать селекты документа в _1SCRDOC. Если список пуст, ничего не записывается.
		 * @param flag - флаги записи.
		 * @param date - дата позиции.
		 * @param list - пары (идентификатор селекта, реквизит).
		 */
		@SuppressWarnings("unchecked")
		void crdocWrite(final int flag, final Date date,final List<Map.Entry <Integer, Property>> list ){
			if (list.size()>0){
				RecordSet rs =new RecordSet();
				rs.setParameter("pos", new Position(ref.id, date, 0));
				rs.setParameter("id", this.getRef());
				rs.setParameter("flags", flag);
				Iterator<Map.Entry<Integer, Property>> i=list.iterator();
				while (i.hasNext()) {
					Map.Entry <Integer, Property> map=i.next();
					rs.setParameter("parent",map.getValue());
					rs.setParameter("mdid",map.getKey());
					rs.executeUpdate("exec _1sp__1SCRDOC_Write :mdid, :parent~~, :pos~, :id, :flags");
				}
			}
		}
		/**
		 * Установить свойства нового объекта
		 */
		public abstract void newObject();

		Obj(final Metadatas.Reference metaObject) {
			this.metaObject = metaObject;
			if (this.metaObject == null)
				throw new ExceptionAPI(
						"\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u043e\u0431\u044a\u0435\u043a\u0442 \u0441 \u043d\u0435\u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u043d\u044b\u043c\u0438 \u043c\u0435\u0442\u0430\u0434\u0430\u043d\u043d\u044b\u043c\u0438");
			this.ref = (Ref) metaObject.NullValue();
		}

		public <T extends Ref> T getRef() {
			return (T) ref;
		}

		public void setRef(Ref ref) {
			if (ref == null)
				throw new ExceptionAPI(
						"\u041f\u043e\u043f\u044b\u0442\u043a\u0430 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 null \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0441\u0441\u044b\u043b\u043a\u0435 \u043e\u0431\u044a\u0435\u043a\u0442\u0430");
			if (!ref.getMetaObject().equals(this.metaObject))
				throw new ExceptionAPI(
						"\u0423\u043f\u0441 - \u0443 \u0441\u0441\u044b\u043b\u043a\u0438 \u0438 \u043e\u0431\u044a\u0435\u043a\u0442\u0430 \u0440\u0430\u0437\u043d\u044b\u0435 \u043c\u0435\u0442\u0430\u0434\u0430\u043d\u043d\u044b\u0435");
			this.ref = ref;
		}

		abstract String getPrefix();

		/** Удалить признак использования номера первичного документа.
		 * @param number - фактический номер первичного документа
		 */
		final void releaseNumber(String number) {
			RecordSet rs = new RecordSet();
			rs.setParameter("prefix", this.getPrefix());
			rs.setParameter("number", number);
			rs.executeUpdate("delete from _1sdnlock where dnprefix=:prefix and docno=:number");
		}

		/**
		 * Увеличивает исходный номер и резервирует результат в _1sdnlock.
		 */
		String generateNewNumber(String source) {
			StringBuffer buf = new StringBuffer(source);
			final char[] chars = { ' ', '0', '1', '2', '3', '4', '6', '7', '8',
					'9' };
			int start = 0;
			int pos = 0;
			boolean flag = true;
			for (int i = 0; i < source.length() && flag; i++) {
				for (int c = 0; c < chars.length && flag; c++) {
					if (source.charAt(i) == chars[c]) {
						start = i;
						flag = false;
					}
				}
			}
			for (int i = source.length() - 1; i >= 0 && pos == 0; i--)
				if (source.charAt(i) != ' ')
					pos = i;

			while (pos > start) {
				final char symbol = source.charAt(pos);
				switch (symbol) {
				case '9': {
					// продолжим подниматься вверх по массиву
					buf.replace(pos, pos + 1, "0");
					pos--;
					break;
				}
				case ' ': {
					// числовое значение вышло за границы текущей строки.
					//попробуем расшириться.
					buf.replace(pos, pos + 1, "0");
					//больше на текущей позиции нечего не ищем
					pos = 0;
					break;
				}
				default:
					buf.replace(pos, pos + 1, String.valueOf(((char) (symbol + 1))));
					//больше на текущей позиции нечего не ищем
					pos = 0;
					break;
				}
			}
			RecordSet rs = new RecordSet();
			rs.setParameter("prefix", this.getPrefix());
			rs.setParameter("source", buf.toString());
			rs.executeUpdate("insert _1sdnlock values(:prefix,:source)");
			return buf.toString();
		}

		final String generateNewNumber_(String source) {
			final String query = "declare @err int\n"
					+ "declare @source char(24)\n"
					+ "set @source=:source\n" + "set lock_timeout 0\n"
					+ "set @err=-1\n" + "while @err <> 0\n" + "begin\n"
					+ "\tdeclare @pos tinyint\n"
					+ "\tdeclare @start tinyint\n" + "\tdeclare @c char(1)\n"
					+ "\tset @pos=len(rtrim(@source))\n"
					+ "\tset @start=patindex('%['' '',0-9]%',@source)-1\n"
					+ "\twhile @pos>@start\n" + "\tbegin"
					// смотрим на цифровое значение текущего элемента
					+ "\t\tset @c=substring(@source,@pos,1)\n"
					+ "\t\tif ascii(@c)=57\n"
					+ "\t\tbegin\n"
					// поднимаемся вверх
					+ "\t\t\tset @source=STUFF(@source,@pos,1,'0')\n"
					+ "\t\t\tset @pos=@pos-1\n"
					+ "\t\tend"
					// рассматриваем ограничитель Space
					+ "\t\telse if ascii(@c)=32\n" + "\t\tbegin\n"
					// расширяем зоны просмотра
					+ "\t\t\tset @source=STUFF(@source,@pos,1,'0')\n"
					+ "\t\t\tset @pos=0\n" + "\t\tend\n" + "\t\telse\n"
					+ "\t\tbegin\n"
					// поскольку текущий символ из фиксированного числового
					// ряда
					// значит, дальше по полю не перемещаемся
					+ "\t\t\tset @source=STUFF(@source,@pos,1,char(ascii(@c)+1))"
					+ "\t\t\tset @pos=0\n" + "\t\tend\n" + "\tend\n"
					+ "\tinsert _1sdnlock values(:prefix,@source)\n"
					+ "\tset @err = @@error\n" + "end\n"
					+ "set lock_timeout -1\n" + "select @source";
			RecordSet rs = new RecordSet();
			rs.setParameter("prefix", this.getPrefix());
			rs.setParameter("source", source);
			ResultSet result = rs.executeQuery(query);
			result.next();
			return result.getString(1);
		}

		void notifyClients() {
			final String query = "update _1susers\n"
					+ "set netchgcn = netchgcn + 1\n"
					+ "if @@rowcount=0 insert _1susers (usrscnt, netchgcn) VALUES (1,1)\n";
			RecordSet rs = new RecordSet();
			rs.executeUpdate(query);
		}
	}

	public class PlanReference extends Ref {
		PlanReference(int id) {
			super(String.format("%1$4S     ",Integer.toString(id,36)), metaData.getType('P', 0));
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
			return metaData.getType('T',Integer.valueOf(this.getId().trim(),36)).getName();
		}
	}
	
	public final class NullPlanReference extends PlanReference implements Null {
		NullPlanReference() {
			super(0);
		}

		@Override
		public String toString() {
			return "";
		}
	}
	
	public class SubcontoKindReference extends Ref {
		SubcontoKindReference(int idSubconto) {
			super(String.format("%1$4S     ",Integer.toString(metaData.getType('K', idSubconto).getId(),36)), metaData.getType('K',idSubconto));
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
			return this.getMetaObject().getName();
		}
	}

	public final class NullSubcontoKindReference extends SubcontoKindReference
			implements Null {
		NullSubcontoKindReference() {
			super(0);
		}

		@Override
		public String toString() {
			return "";
		}
	}
	
	public boolean isSQLFormat() {
		return true;
	}

	public boolean isConnected() {
		if (cn == null)
			return false;
		try {
			if (!cn.isClosed())
				return true;
			else
				return false;
		} catch (SQLException e) {
			throw new ExceptionAdapter(e);
		}
	}

	// ************************************************************************************************************************************************
	// свойства
	// ************************************************************************************************************************************************
	@SuppressWarnings("all")
	public Map<String, String> getMetaName() {
		return Collections.unmodifiableMap(metaName);
	}

	public synchronized Metadatas getMetaData() {
		return metaData;
	}

	public File getCatalogDataBase() {
		return catalogDataBase;
	}

	public DataBaseAccses getDba() {
		return dba;
	}

	private String readFromFile(String fileName) {
		StringBuffer buf = new StringBuffer();
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					fileName));
			BufferedReader in = new BufferedReader(isr);

			String ch;
			while ((ch = in.readLine()) != null)
				buf.append(ch);
			in.close();
		} catch (Exception e) {
			System.err.println("Caught exception " + e.toString());
			System.exit(1);
		}
		return buf.toString();
	}

	private String gatheringParameters() {
		DataBaseAccses dba = new DataBaseAccses();
		try {
			dba.open(catalogDataBase.getAbsolutePath() + "\\" + "1Cv7.DBA");
		} catch (Exception e) {
			System.err.println("Caught exception " + e.toString());
			System.exit(1);
		}
		StringBuffer dbaContent = new StringBuffer();
		Map<String, String> params = dba.getFields();
		Iterator<String> i = params.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			if (!key.equalsIgnoreCase("checksum")) {
				dbaContent.append(key + "=" + (String) params.get(key) + ";");
			}
		}
		return dbaContent.toString();
	}

	private boolean checkSignature() {
		String pubKyeFile = catalogDataBase.getAbsolutePath() + "/public.key";
		String signatureFile = catalogDataBase.getAbsolutePath()
				+ "/signature.lic";
		boolean result = false;
		try {
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(
					Base64.decode(readFromFile(pubKyeFile)));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
			byte[] sigToVerify = Base64.decode(readFromFile(signatureFile));
			Signature sig = Signature
					.getInstance("SHA1withRSA", "SunRsaSign");
			sig.initVerify(pubKey);
			sig.update(gatheringParameters().getBytes());
			result = sig.verify(sigToVerify);
		} catch (Exception e) {
			System.err.println("Caught exception " + e.toString());
		}
		return result;
	}

	private void putMetaName(String key, String value) {
		metaName.put(key.toLowerCase(), value.toLowerCase());
	}
}

package j1c.ru;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class V7 {
    private Metadatas metaData;

    /**
     * Null marker for "no operation". Callers test it with instanceof Null. It prints as an empty
     * string.
     */
    public final class NullOperationReference extends OperationReference implements Null {

        NullOperationReference() {
            super("     0   ");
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

        /** Действие */
        private int action = 0;

        /** Закрыт */
        private boolean isClosed;

        /** Документ операции */
        private OperationReference operation;

        /** Признак создании документа операции */
        private boolean createOperation;

        /** Номер строки */
        private int row;

        /** Помечен на удаление */
        private boolean isMark;

        /** Строковый номер документа */
        private String number;

        /** Дата документа */
        private Date date;

        /** В процессе закрытия */
        private boolean closing;

        /** Привилегированные признаки **/
        private HashMap<String, Property> cAttributes = new HashMap<String, Property>();

        /** Непривилегированные признаки - реквизиты */
        private HashMap<String, Property> attributes = new HashMap<String, Property>();

        /** Таблицы документа */
        private ArrayList<DocumentString> details = new ArrayList<DocumentString>();

        private HashSet<Metadatas.Register> movementRegisters = new HashSet<Metadatas.Register>();


        public void close() {
            Metadatas.Document meta = (Metadatas.Document) getMetaObject();

            if (getRef() instanceof Null) {
                throw new ExceptionAPI("Объект не спозиционирован");

            } else if (isMark()) {
                throw new ExceptionAPI("Удаленный документ не может быть проведен");

            } else if (!meta.isPermitClose()) {
                throw new ExceptionAPI("Запрещено проведение документа");
            }

            // Checks run before the transaction starts, so a rejected close locks nothing. The
            // journal is then locked exclusively before any movements or rows change.
            startTransaction();

            blockX("_1sjourn");

            // Closing an already closed document first removes its old movements, but only when
            // the metadata asks for it.
            if (isClosed && meta.isAutoDeleteMovements()) {
                _deleteMovements();
            }

            if (meta.isAccountingRecording()) {
                block("_1soper");
                // && binds tighter than ||. In mode 2 an operation is created only when none
                // exists. In mode 1 the createOperation flag alone decides.
                if (operation instanceof Null
                    && meta.getCreateOperation() == 2
                    || meta.getCreateOperation() == 1 && createOperation) {

                    OperationObject operObj = new OperationObject(this);
                    operObj._write();
                    operation = (OperationReference) operObj.getRef();
                }
            }

            if (meta.isOperativeRecording()) {
                block("_1ssystem");
            }

            meta.isStaffRecording();

            // The flag is true only while closing() runs.
            closing = true;
            closing();
            closing = false;

            // Set before the journal, system and sequence updates, so they run against the closed
            // state.
            isClosed = true;

            journUpdate();
            systemUpdate();
            streamUpdate();

            // Clients are notified only after the commit.
            commitTransaction();

            notifyClients();
        }

        // Если время документа не больше времени системы, системы останется
        // неизменной
        private void systemUpdate() {
            RecordSet rs = new RecordSet();
            ResultSet result = rs.executeQuery("select * from _1ssystem(nolock)");
            result.next();
            Date curDate = result.getDate("curdate");
            // curtime is stored as seconds times 10000. Example: 360000000 gives 36000 seconds,
            // which is 10:00:00. The update below multiplies back.
            int curTime = result.getInt("curtime") / 10000;

            Position pos1 = new Position(getRef().getId(), curDate, curTime, 0);
            Position pos2 = new Position(getRef().getId(), getDate(), 0);

            // The system position only moves forward, to the start of the document's day plus its
            // seconds.
            if (pos2.after(pos1)) {
                rs.setParameter("curdate", pos2.getBeginningDay());
                rs.setParameter("curtime", pos2.getSeconds() * 10000);
                rs.setParameter("id", getRef());
                rs.executeUpdate("update _1ssystem set curdate=:curdate~~, curtime=:curtime, eventidta=:id");
            }
        }

        private void streamUpdate() {
            List<Metadatas.Stream> streams = V7.this.metaData.selectTypes("Последовательность");
            for (Iterator<Metadatas.Stream> streamIt = streams.iterator(); streamIt.hasNext();) {
                Metadatas.Stream stream = streamIt.next();
                if (!stream.documents.contains(getMetaObject())) {
                    continue;
                }
                RecordSet rs = new RecordSet();
                rs.setParameter("id", stream.getId());
                ResultSet result = rs.executeQuery("select * from _1sstream(nolock) where id=:id");
                if (result.next()) {
                    Position posStream = new Position(result.getString("date_time_docid"));
                    // Returning here ends the whole loop, so any sequences after this one are not
                    // examined. A document after the stored sequence position leaves that position
                    // as it is.
                    if (getPosition().after(posStream)) {
                        return;
                    }
                }

                // The sequence is moved back to this document only if the document has movements
                // in one of the sequence's registers. The update falls back to an insert when no
                // row exists yet.
                if (existMoves(stream)) {
                    rs.setParameter("doc", getRef());
                    rs.setParameter("id", stream.getId());
                    rs.executeUpdate(
                                     "Update _1SSTREAM set DATE_TIME_DOCID=:doc~~~~ where ID=:id; "
                                     + "If @@ROWCOUNT = 0 Insert into _1SSTREAM (ID, DATE_TIME_DOCID) values(:id, :doc~~~~)");
                }
            }
        }

        /**
         * True if a register this document moved has a dimension in the sequence's registers. Also
         * true if a debit or credit account of the operation's entries maps to one of them.
         * Accounts without a defined configuration are skipped.
         */
        private boolean existMoves(Metadatas.Stream stream) {
            for (Iterator<Metadatas.Register> regIt = movementRegisters.iterator(); regIt.hasNext();) {
                for (Iterator<Metadatas.Dimension> dimIt = regIt.next().getDimensions().iterator(); dimIt.hasNext();) {
                    if (stream.getRegisters().contains(dimIt.next())) {
                        return true;
                    }
                }
            }

            if (!(operation instanceof Null)) {
                List<Entry> entrys = operation.getEntrys();
                for (Iterator<Entry> entryIt = entrys.iterator(); entryIt.hasNext();) {
                    Entry entry = entryIt.next();
                    AccountReference accRef = entry.getDebit().getAccount();
                    if (accRef.defineConfiguration()
                        && stream.registers.contains(accRef.getMetaAccount())) {
                        return true;
                    }

                    accRef = entry.getKredit().getAccount();
                    if (accRef.defineConfiguration()
                        && stream.registers.contains(accRef.getMetaAccount())) {
                        return true;
                    }
                }
            }

            return false;
        }

        public void cancelClose() {
            Metadatas.Document meta = (Metadatas.Document) getMetaObject();

            if (getRef() instanceof Null) {
                throw new ExceptionAPI("Объект не спозиционирован");

            } else if (!isClosed()) {
                throw new ExceptionAPI("Документ не проведен");
            }

            startTransaction();

            blockX("_1sjourn");

            // Movements are always removed here, whatever the auto-delete setting. The system
            // position is not moved back.
            _deleteMovements();

            if (meta.isAccountingRecording()) {
                block("_1soper");
                // Same precedence as in close(). In mode 2 an existing operation is deleted. In
                // mode 1 it is deleted whenever createOperation is false. Either way the field is
                // reset to the null marker.
                if (!(operation instanceof Null)
                    && meta.getCreateOperation() == 2
                    || meta.getCreateOperation() == 1 && !createOperation) {

                    OperationObject operObj = new OperationObject(this);
                    operObj.delete();
                    operation = new NullOperationReference();
                }
            }

            if (meta.isOperativeRecording()) {
                block("_1ssystem");
            }

            meta.isStaffRecording();

            isClosed = false;

            // The action counter returns to 0 on cancellation.
            action = 0;

            journUpdate();
            streamUpdate();

            commitTransaction();

            notifyClients();
        }

        @Override
        String getPrefix() {
            Metadatas.Document meta = (Metadatas.Document) getMetaObject();

            String prefix;

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            switch (meta.getPeriodicalCode()) {
                case 0:
                    // An unperiodic prefix is the id followed by 8 spaces.
                    prefix = String.format("%1$10d%2$8S", meta.id, "");
                    break;

                case 1:
                    // The year is left-aligned in 8 characters. Example: "2024    ".
                    prefix = String.format("%1$10d%2$-8d", meta.id, cal.get(Calendar.YEAR));
                    break;

                case 2:
                    prefix = String.format("%1$10d%2$4d%3$02d  ",
                                           meta.id,
                                           cal.get(Calendar.YEAR),
                                           cal.get(Calendar.MONTH) / 3 + 1);
                    break;

                case 3:
                    prefix = String.format("%1$10d%2$4d%3$02d  ",
                                           meta.id,
                                           cal.get(Calendar.YEAR),
                                           cal.get(Calendar.MONTH) + 1);
                    break;

                case 4:
                    prefix = String.format("%1$10d%2$4d%3$02d%4$02d",
                                           meta.id,
                                           cal.get(Calendar.YEAR),
                                           cal.get(Calendar.MONTH) + 1,
                                           cal.get(Calendar.DATE));
                    break;

                default: // Такой опции не должно существовать
                    throw new ExceptionAPI("Неожиданная периодичность документа");
            }

            return prefix;
        }

        /**
         * Builds a 9-character document id: 6 base-36 characters followed by the database sign
         * from _1ssystem.
         */
        private String createNewId() {
            String query = "select max(row_id),left(max(iddoc),6) from _1sjourn with (nolock)";
            RecordSet rs = new RecordSet();
            ResultSet result = rs.executeQuery(query);

            int maxRowId = 0;
            int maxIdJourn = 0;
            result.next();
            maxRowId = result.getInt(1);
            maxIdJourn = Integer.valueOf(result.getString(2).trim(), 36);

            query =
                "declare @iddoc char(9)\n"
                    + "declare @dbsign char(3)\n"
                    + "set @iddoc = null\n"
                    + "set @dbsign = null\n"
                    + "exec  _1sp__1SUIDCTL_GetMaxID 0, @iddoc output\n"
                    + "select @dbsign=dbsign from _1ssystem\n"
                    + "select @iddoc, @dbsign";
            result = rs.executeQuery(query);

            int maxIdDctl = 0;
            String dbsign = null;
            result.next();
            maxIdDctl = Integer.valueOf(result.getString(1).substring(0, 6).trim(), 36);
            dbsign = result.getString(2);

            // The next id is one past the largest of three sources: the journal's max row_id, the
            // first 6 characters of its max iddoc read as base 36, and the id from
            // _1sp__1SUIDCTL_GetMaxID. All three are compared as plain ints.
            int id = maxIdJourn;
            if (id < maxRowId)
                id = maxRowId;
            if (id < maxIdDctl)
                id = maxIdDctl;

            // Integer.toString gives lowercase base 36, and %S upper-cases it and right-aligns it
            // in 6 characters, then the 3-character dbsign is appended. Example: id 46655 ("ZZZ")
            // becomes 46656, written "  1000" followed by dbsign.
            return String.format("%1$6S%2$3S", Integer.toString(id + 1, 36), dbsign);
        }

        /**
         * This field is set when the object is constructed. dhInsert() reads it rather than
         * fetching the metadata again.
         */
        Metadatas.Document meta = (Metadatas.Document) getMetaObject();

        private void dhInsert() {
            String query = new StringBuilder("insert into $Документ.").append(meta.getName()).append("(iddoc").toString();
            String strValues = ":iddoc";

            RecordSet rs = new RecordSet();

            ArrayList<Property> cProperties = new ArrayList<Property>();

            // Запись привилегированных свойств
            for (Iterator<Property> cIt = cAttributes.values().iterator(); cIt.hasNext();) {
                Property property = cIt.next();
                if (((Metadatas.CommonProperty) property.getMetaObject()).isSelection()) {
                    continue;
                }
                cProperties.add(property);

                query = new StringBuilder(query).append(",sp").append(property.getId()).toString();
                strValues = new StringBuilder(strValues).append(",:sp").append(property.getId()).toString();
                rs.setParameter("sp" + property.getId(), String.valueOf(property.toInnerValue()));
                // The type column tsp is added only for properties whose type is undefined.
                if (property.isUndefine()) {
                    query = new StringBuilder(query).append(",tsp").append(property.getId()).toString();
                    strValues = new StringBuilder(strValues).append(",:tsp").append(property.getId()).toString();
                    rs.setParameter("tsp" + property.getId(), String.valueOf(property.getTSP()));
                }
            }

            // Запись не привилегированных свойств
            for (Iterator<Property> attrIt = attributes.values().iterator(); attrIt.hasNext();) {
                Property property = attrIt.next();
                cProperties.add(property);

                query = new StringBuilder(query).append(",sp").append(property.getId()).toString();
                strValues = new StringBuilder(strValues).append(",:sp").append(property.getId()).toString();
                rs.setParameter("sp" + property.getId(), String.valueOf(property.toInnerValue()));
                if (property.isUndefine()) {
                    query = new StringBuilder(query).append(",tsp").append(property.getId()).toString();
                    strValues = new StringBuilder(strValues).append(",:tsp").append(property.getId()).toString();
                    rs.setParameter("tsp" + property.getId(), String.valueOf(property.getTSP()));
                }
            }

            // Добавление колонок итогов в таблице
            for (Iterator<Metadatas.TableProperty> detailIt = meta.detail.iterator(); detailIt.hasNext();) {
                Metadatas.TableProperty property = detailIt.next();
                if (!property.isTotal()) {
                    continue;
                }
                // A total column's value is the sum from total(). It goes into the statement as
                // text, not as a parameter.
                query = new StringBuilder(query).append(",sp").append(property.id).toString();
                strValues = new StringBuilder(strValues).append(",").append(total(property.getName())).toString();
            }

            query = new StringBuilder(query).append(") values(").append(strValues).append(")").toString();

            rs.setParameter("iddoc", ((Ref) getRef()).id);
            rs.executeUpdate(query);

            // cProperties holds every property written above. It is passed on for the selection
            // records.
            crdocWrite(1, date, getParentDocuments());
            crdocWrite(1, date, getSelectects(cProperties));
        }

        /**
         * Sums the named table column over all rows, giving 0 when there are no rows. Throws if
         * the column is unknown or not marked as a total.
         */
        public BigDecimal total(String name) {
            Metadatas.Document meta = (Metadatas.Document) getMetaObject();

            Metadatas.TableProperty property = meta.getPropertyDetail(name);
            if (property == null) {
                throw new ExceptionAPI(new StringBuilder("Реквизит табличной части с именем '").append(name).append("' отсутствует").toString());
            } else if (!property.isTotal()) {
                throw new ExceptionAPI(new StringBuilder("У реквизит табличной части с именем '").append(name).append("' отсутствует свойство расчета по колонке").toString());
            }

            BigDecimal total = BigDecimal.valueOf(0);
            for (Iterator<DocumentString> it = details.iterator(); it.hasNext();) {
                DocumentString row = it.next();

                BigDecimal value = (BigDecimal) row.getAttribute(property.getName());
                total = total.add(value);
            }

            return total;
        }

        private void journInsert() {
            RecordSet rs = new RecordSet();
            // RPC mode is used only for the journal insert and is switched off right after.
            rs.setRPC(true);

            String newId = createNewId();

            Metadatas.Document meta = (Metadatas.Document) getMetaObject();

            String query =
                "insert into _1sjourn (idjournal,iddoc,iddocdef,appcode,date_time_iddoc,dnprefix,docno,closed,ismark,actcnt,verstamp";
            String strValues = ":journal,:iddoc,:iddocdef,:appcode,:position~,:prefix,:number,:closed,:ismark,:actcnt,:verstamp";

            List<Metadatas.Register> registers = V7.this.metaData.selectTypes("Регистр");
            List<Metadatas.Stream> streams = V7.this.metaData.selectTypes("Последовательность");

            // Every register gets an rf column, and it is always written as 0.
            for (Iterator<Metadatas.Register> regIt = registers.iterator(); regIt.hasNext();) {
                Metadatas.Reference reg = regIt.next();
                query = new StringBuilder(query).append(",rf").append(reg.id).toString();
                strValues = new StringBuilder(strValues).append(",0").toString();// Пока логика не ясна
            }

            // Привилегированные реквизиты с признаком отбора
            ArrayList<Property> cPropertys = new ArrayList<Property>();
            for (Iterator<Property> cAttrIt = cAttributes.values().iterator(); cAttrIt.hasNext();) {
                Property property = cAttrIt.next();
                if (!((Metadatas.CommonProperty) property.getMetaObject()).isSelection()) {
                    continue;
                }
                cPropertys.add(property);
            }
            for (Iterator<Property> selIt = cPropertys.iterator(); selIt.hasNext();) {
                Property property = selIt.next();
                query = new StringBuilder(query).append(",sp").append(property.getId()).toString();
                strValues = new StringBuilder(strValues).append(",:sp").append(property.getId()).toString();
                rs.setParameter("sp" + property.getId(), String.valueOf(property.toInnerValue()));
                if (property.isUndefine()) {
                    query = new StringBuilder(query).append(",tsp").append(property.getId()).toString();
                    strValues = new StringBuilder(strValues).append(",:tsp").append(property.getId()).toString();
                    rs.setParameter("tsp" + property.getId(), String.valueOf(property.getTSP()));
                }
            }

            // Every sequence gets a ds column: 1 if this document type belongs to it, otherwise 0.
            Iterator<Metadatas.Stream> streamIt = streams.iterator();
            while (streamIt.hasNext()) {
                Metadatas.Stream stream = streamIt.next();
                query = new StringBuilder(query).append(",ds").append(stream.id).toString();
                strValues = new StringBuilder(strValues).
                            append(",").
                            append(stream.documents.contains(meta) ? "1" : "0").toString();
            }

            query = new StringBuilder(query).append(") values(").append(strValues).append(")").toString();

            rs.setParameter("iddoc", newId);
            rs.setParameter("position", new Position(newId, getDate(), 0));
            rs.setParameter("appcode", getAppCode());
            rs.setParameter("prefix", getPrefix());
            rs.setParameter("iddocdef", meta.getId());
            rs.setParameter("journal", meta.getJournal());
            rs.setParameter("number", number);
            rs.setParameter("closed", getClose());
            rs.setParameter("actcnt", 0);// Значение не ясно
            rs.setParameter("verstamp", 0);// Значение не ясно
            rs.setParameter("ismark", 0);// Значение не ясно

            rs.executeUpdate(query);

            rs.setRPC(false);

            // Stores newId as the new maximum, so the next createNewId() starts above it.
            rs.setParameter("iddoc", newId);
            rs.executeUpdate("exec _1sp__1SUIDCTL_SetMaxID 0, :iddoc");

            // Создание ссылки
            rs.setParameter("iddoc", newId);
            ResultSet result = rs.executeQuery("exec _1sp__1SJOURN_ByIDDOC :iddoc");
            result.next();

            // The reference is rebuilt from the stored journal row. crdocWrite below and
            // dhInsert() rely on it being set.
            super.setRef((Ref) result.getRef("iddoc", getMetaObject()));

            crdocWrite(1, date, getParentDocuments());
            crdocWrite(1, date, getSelectects(cPropertys));
        }

        public void write() {
            // The number of a new document is released before the transaction starts.
            if (newObject) {
                releaseNumber(number);
            }

            startTransaction();

            blockX("_1sjourn");
            block("_1soper");

            if (newObject) {
                journInsert();
                // journInsert() must run first. It sets the reference through setRef(), and
                // dhInsert() binds iddoc from getRef().
                dhInsert();
                newObject = false;
            } else {
                // An existing document must have a positioned reference before it is rewritten.
                if (getRef() instanceof Null) {
                    throw new ExceptionAPI("Объект не спозиционирован");
                }
                journUpdate();
                dhUpdate();
            }

            // The table rows are written for both new and existing documents.
            dtUpdate();

            // При записи документа создаем документ операции
            Metadatas.Document meta = (Metadatas.Document) getMetaObject();

            // Unlike close(), the brackets here mean an operation is never created while one
            // already exists. Mode 0 always creates one, and mode 1 only with the flag.
            if (meta.isAccountingRecording()
                && operation instanceof Null
                && (meta.getCreateOperation() == 0
                    || meta.getCreateOperation() == 1 && createOperation)) {

                OperationObject operObj = new OperationObject(this);
                operObj.newObject = true;
                operObj._write();
                operation = (OperationReference) operObj.getRef();
            }

            commitTransaction();

            notifyClients();

        }

        /**
         * Common property names take precedence over the document's own attributes. An unknown
         * name throws.
         */
        public void setAttribute(String name, Object value) {
            Metadatas.CommonProperty cProperty = V7.this.metaData.getCommonProperty(name);
            if (cProperty != null) {
                cAttributes.get(name).setValue(value);
                return;
            }

            Metadatas.Document meta = (Metadatas.Document) getMetaObject();
            Metadatas.Qualifier property = meta.getProperty(name);
            if (property != null) {
                attributes.get(name).setValue(value);
                return;
            }

            throw new ExceptionAPI("Неизвестное имя атрибута");
        }

        @Override
        public Object getAttribute(String name) {
            // The lookup order matches setAttribute.
            Metadatas.CommonProperty cProperty = V7.this.metaData.getCommonProperty(name);
            if (cProperty != null) {
                return cAttributes.get(name).getValue();
            }

            Metadatas.Document meta = (Metadatas.Document) getMetaObject();
            Metadatas.Qualifier property = meta.getProperty(name);
            if (property != null) {
                return attributes.get(name).getValue();
            }

            throw new ExceptionAPI("Неизвестное имя атрибута");
        }

        @Override
        public boolean isMark() {
            return isMark;
        }
    }
}

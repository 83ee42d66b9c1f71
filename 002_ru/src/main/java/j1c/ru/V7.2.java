package j1c.ru;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Класс представляет независимый интерфейс для доступа к исходным данным 1С предприятия версии 7.7 из внешних
 * программ
 */
public class V7 {

    private Metadatas metaData;

    /**
     * Пустая ссылка на счет
     *
     */
    public final class NullAccountReference extends AccountReference implements Null {

        NullAccountReference() {
            // The empty account reference uses the nine-character id "     0   " on the main chart
            // of accounts.
            super("     0   ", metaData.getMainPlan());
        }

        @Override
        public String toString() {
            // An empty reference prints as an empty string.
            return "";
        }

    }

    /**
     * Пустая ссылка на элемент справочника
     *
     */
    public final class NullCatalogReference extends CatalogReference implements Null {

        public NullCatalogReference(Metadatas.Reference metaObject) {
            // Uses the same nine-character empty id as the empty account reference.
            super("     0   ", metaObject);
        }

        @Override
        public String toString() {
            // An empty reference prints as an empty string.
            return "";
        }

    }

    public class SubcontoKindReference extends Ref {

        SubcontoKindReference(int idSubconto) {
            // The id is the subconto kind's metadata id written in base 36, upper-cased and
            // right-aligned to four characters, then five spaces. For example, id 100 gives "2s",
            // so the result is "  2S     ", nine characters like the empty reference ids.
            super(String.format("%1$4S     ", Integer.toString(metaData.getType('K', idSubconto).getId(), Character.MAX_RADIX)),
                    metaData.getType('K', idSubconto));
        }

        @Override
        String getTypeId() {
            return "K1";
        }

        @Override
        String getVidId() {
            // The kind part is a four-character field holding zero.
            return "   0";
        }

        public String toString() {
            return getMetaObject().getName();
        }

    }

    /**
     * Интрефейс ссылки на объект соответствующего типа
     *
     */
    public static interface Catalog {
        public boolean isFolder();

        public String getCode();

        public String getName();

        public CatalogReference getParent();

        public CatalogReference getOwner();

        public void setDate(java.util.Date date);

        public Object getAttribute(String name);

        public Object getAttribute(int id);

        public boolean isMark();
    }

    /**
     * Класс представляяяет проводку в 1С
     *
     */
    public final class Entry {

        /**
         * The attributes map is created by its field initializer before this constructor body
         * runs, so initAttrubutes can clear and fill it.
         */
        private Entry() {
            initAttrubutes();
        }

        /**
         * Класс представляет корреспонденцию для проводки
         *
         */
        public final class Correspondence {

            private AccountReference account;
            private HashMap<Integer, Property> subcontos;

            public Correspondence() {
                // The correspondence starts on the empty account, so the subconto map matches that
                // account's kinds from the start.
                account = new NullAccountReference();
                subcontos = new HashMap<Integer, Property>();
                setAccount(account);
            }

            /**
             * Возвращает текущий счет проводик
             */
            public AccountReference getAccount() {
                return account;
            }

            /**
             * Устанавливает счет проводки
             *
             * @param account
             */
            public void setAccount(AccountReference account) {
                this.account = account;
                subcontos.clear();
                int i = 0;
                // Subconto values are keyed 0..n-1 in the order the account lists its kinds.
                // Changing the account drops every value set before.
                for (SubcontoKindReference subcontoKind : account.getSubcontoKinds()) {
                    subcontos.put(i, new Property((Metadatas.SubcontoKind) subcontoKind.getMetaObject()));
                    i++;
                }

            }

            /**
             * Возвращается субконто по его номеру
             *
             * @param id
             * @return Object указатель на объект субконто
             */
            public Object getSubconto(int id) {
                if (account == null) {
                    throw new ExceptionAPI("Необходимо сначала установить счет корреспонденции");
                }

                // The id must be within 0..n-1 of the current account's subconto kinds, or the map
                // returns no Property.
                return subcontos.get(id).getValue();
            }

            /**
             * Возвращается субконто по виду субконто
             *
             * @param subcontoKind
             * @return Object ссылка или объект
             */
            public Object getSubconto(SubcontoKindReference subcontoKind) {
                if (account == null) {
                    throw new ExceptionAPI("Необходимо сначала установить счет корреспонденции");
                }

                // The position of the kind in the account's list is the key in subcontos. A kind
                // the account does not have gives null.
                int i = 0;
                for (SubcontoKindReference subcontoKind_ : account.getSubcontoKinds()) {
                    if (subcontoKind_.equals(subcontoKind)) {
                        return subcontos.get(i).getValue();
                    }
                    i++;
                }
                return null;
            }

            /**
             * Устанавливает заначение субконто по его номеру
             *
             * @param id
             *            номер субконто
             * @param value
             */
            public void setSubconto(int id, Object value) {
                if (account == null) {
                    throw new ExceptionAPI("Необходимо сначала установить счет корреспонденции");
                }

                // Only the Property at this position is replaced. Other subcontos keep their
                // values.
                SubcontoKindReference subcontoKind = account.getSubcontoKind(id);
                subcontos.put(id, new Property((Metadatas.SubcontoKind) subcontoKind.getMetaObject(), value));

            }

            /**
             * Устанавливает заначение субконто по виду субконто
             *
             * @param subcontoKind
             * @param value
             */
            public void setSubconto(SubcontoKindReference subcontoKind, Object value) {
                if (account == null) {
                    throw new ExceptionAPI("Необходимо сначала установить счет корреспонденции");
                }

                // A kind not on the account changes nothing. If the account lists the same kind
                // twice, every matching position is set.
                int i = 0;
                for (SubcontoKindReference subcontoKind_ : account.getSubcontoKinds()) {
                    if (subcontoKind.equals(subcontoKind_)) {
                        subcontos.put(i, new Property((Metadatas.SubcontoKind) subcontoKind.getMetaObject(), value));
                    }
                    i++;
                }
            }

        }

        private Correspondence debit;
        private Correspondence kredit;
        private BigDecimal sum;
        private CatalogReference currency;
        private BigDecimal currencySum;
        private BigDecimal amount;
        private boolean active;
        private int doclineno;

        /**
         * Column names are built from s. For 'd', the account is read from "accdtid" and the
         * subconto types from "vdtsc0", "vdtsc1" and so on, up to the account's subconto count.
         */
        private Correspondence createCorresponence(char s, ResultSet result) {
            Correspondence cor = new Correspondence();
            AccountReference acc = V7.this.getAccount(result.getString("acc" + s + "tid"));
            cor.setAccount(acc);
            for (int i = 0; i < acc.amountSubconto(); i++) {
                Metadatas.SubcontoKind subcontokind = (Metadatas.SubcontoKind) metaData.getType(result.getInt("v"
                        + s + "tsc" + i));
                // The one-argument getRef receives no column name, so the label is set first for
                // each subconto. For s 'k' and i 1, this reads type column "vktsc1" with label
                // "ktsc1".
                result.setLabel(s + "tsc" + i);
                cor.setSubconto(i, result.getRef(subcontokind));
            }
            return cor;
        }

        private void readAttributes(ResultSet result) {
            doclineno = result.getInt("doclineno");
                debit = createCorresponence('d', result);
                kredit = createCorresponence('k', result);
                sum = result.getBigDecimal("sum_");
                currencySum = result.getBigDecimal("cursum");
                amount = result.getBigDecimal("amount");
                // The entry counts as active only when the column holds exactly "*".
                active = result.getString("active").equals("*");
                currency = (CatalogReference) result.getRef("currid",
                        metaData.getCurrencyCatalog());
                // Each entry property is read from the column "sp" plus its id, for example "sp5"
                // for id 5, and stored under its name.
                attributes.clear();
                for (Metadatas.EntryProperty property : metaData.getEntryPropertys()) {
                    attributes.put(property.getName(),
                            result.getProperty("sp" + property.getId(), property));
                }

        }

        public void setActive(boolean sign) {
            active = sign;
        }

        public boolean getActive() {
            return active;
        }

        private void initAttrubutes() {
            debit = new Correspondence();
            kredit = new Correspondence();
            sum = BigDecimal.valueOf(0);
            currencySum = BigDecimal.valueOf(0);
            amount = BigDecimal.valueOf(0);
            active = true;
            // Without a currency catalog in the metadata, the empty currency reference is built on
            // type 'B' 0 instead.
            Metadatas.Catalog cur = metaData.getCurrencyCatalog();
            if (cur != null) {
                currency = new NullCatalogReference(cur);
            } else {
                currency = new NullCatalogReference(metaData.getType('B', 0));
            }
            attributes.clear();
            for (Metadatas.EntryProperty property : metaData.getEntryPropertys()) {
                attributes.put(property.getName(), new Property(property));
            }
        }

        /**
         * Возвращает структуру дебета проводки
         *
         * @return Correspondence
         */
        public Correspondence getDebit() {
            return debit;
        }

        /**
         * Возвращает структуру кредита проводки
         *
         * @return Correspondence
         */
        public Correspondence getKredit() {
            return kredit;
        }

        /**
         * Возвращает сумму проводки
         *
         * @return BigDecimal
         */
        public BigDecimal getSum() {
            return sum;
        }

        /**
         * Возвращает значение вальютной суммы
         *
         * @return BigDecimal
         */
        public BigDecimal getCurrencySum() {
            return currencySum;
        }

        /**
         * Возвращает значение калчоества для проводки
         *
         * @return BigDecimal
         */
        public BigDecimal getAmount() {
            return amount;
        }

        /**
         * Устанавливает значение калчоества для проводки
         *
         * @param amount
         */
        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        /**
         * Возвращает ссылку на валюту прочоки
         *
         * @return CatalogReference
         */
        public CatalogReference getCurrency() {
            return currency;
        }

        /**
         * Устанавливает валюту для проводки
         *
         * @param currency
         */
        public void setCurrency(CatalogReference currency) {
            Metadatas.Catalog metaCurrency = metaData.getCurrencyCatalog();
            // Only references from the metadata currency catalog are accepted. The currency
            // catalog must exist for this check to run.
            if (!metaCurrency.equals(currency.getMetaObject())) {
                throw new ExceptionAPI(
                        "Для установки валюты проводки необходимо использовать справочник '"
                                + metaCurrency.getName() + "'");
            }
            this.currency = currency;
        }

        private HashMap<String, Property> attributes = new HashMap<String, Property>();

        /**
         * Устанавливает сумму для проводки
         *
         * @param sum
         */
        public void setSum(BigDecimal sum) {
            this.sum = sum;
        }

        /**
         * Устанавливает сумму для проводки
         *
         * @param sum
         */
        public void setSum(int sum) {
            this.sum = BigDecimal.valueOf(sum);
        }

        /**
         * Устанавливает вальютную сумму для проводки
         *
         * @param sum
         */
        public void setCurrencySum(BigDecimal sum) {
            this.currencySum = sum;
        }

        /**
         * Устанавливает значение свойства по имени данного свойства
         *
         * @param name
         *            имя свойства
         * @param value
         *            значения свойства
         */
        public void setAttribute(String name, Object value) {
            Metadatas.Qualifier property = metaData.getEntryProperty(name);
            if (property == null) {
                throw new ExceptionAPI("Нет реквизита с именем '" + name + "'");
            }
            // The name is checked against the metadata first. The map is filled with one Property
            // per entry property, so a known name has a value holder.
            attributes.get(name).setValue(value);
        }

        /**
         * Возвращает значение свойства проводки по имени данного свойства
         *
         * @param name
         * @return java.lang.Object
         */
        public Object getProperty(String name) {
            Metadatas.Qualifier property = metaData.getEntryProperty(name);
            if (property == null) {
                throw new ExceptionAPI("Нет реквизита с именем '" + name + "'");
            }
            return attributes.get(name).getValue();
        }

    }

    public final class OperationManager extends Manager {

        public OperationManager() {
            super(metaData.getDocument("Операция"));
        }

        @SuppressWarnings("unchecked")
        public <T extends Ref> List<T> selectObjects(Date from, Date to) {
            RecordSet rs = new RecordSet();
            List<OperationReference> sample = new ArrayList<OperationReference>();
            rs.setParameter("from", from);
            rs.setParameter("to", to);
            ResultSet result = rs
                    .executeQuery("select * from _1soper (nolock) where date_time_docid > :from and date_time_docid< :to~");
            while (result.next()) {
                sample.add(new OperationReference(result.getString("docid")));
            }
            // Whatever T the caller asks for, the elements are OperationReference. The returned
            // list cannot be modified.
            return (List<T>) Collections.unmodifiableList(sample);
        }

        public <T extends Ref> List<T> selectRefs() {
            try {
                // The range runs from 1 January 1753 to the current moment. The pattern and text
                // are fixed, so ParseException is only wrapped to satisfy the checked signature.
                Date from = new SimpleDateFormat("yyyyMMdd").parse("17530101");
                Date to = Calendar.getInstance().getTime();
                return selectObjects(from, to);
            } catch (ParseException e) {
                throw new ExceptionAdapter(e);
            }
        }

    }

    public class OperationReference extends Ref {

        OperationReference(String id) {
            super(id, metaData.getDocument("Операция"));
        }

        @Override
        String getTypeId() {
            return "O1";
        }

        @Override
        String getVidId() {
            // Same base-36 upper-case encoding as the subconto kind id, padded to width 4 but with
            // no trailing spaces. For example, id 100 gives "  2S".
            return String.format("%1$4S", Integer.toString(getMetaObject().getId(),
                    Character.MAX_RADIX));
        }

        /**
         * Возвращает все проводки операции в виде коллекции объектов типа Entry.
         *
         * @return List<Entry> коллекция проводок
         */
        public List<Entry> getEntrys() {
            List<Entry> sample = new ArrayList<Entry>();
            RecordSet rs = new RecordSet();

            rs.setParameter("id", this.getId());
            ResultSet result = rs
                    .executeQuery("Select * from _1SENTRY(NOLOCK INDEX=DOCIDNUMBER) where DOCID=:id order by DOCID,NUMBER,CORNO");
            while (result.next()) {
                Entry entry = new Entry();
                entry.readAttributes(result);
                sample.add(entry);
            }
            return Collections.unmodifiableList(sample);
        }

        public String toString() {
            // Each call runs a journal query.
            RecordSet rs = V7.this.getRecordSet();
            rs.setParameter("id", this);
            ResultSet result = rs.executeQuery("select * from _1sjourn (nolock) where iddoc=:id");
            // A blank synonym falls back to the metadata name.
            String name = getMetaObject().getSynonym();
            if (name.trim().length() == 0) {
                name = getMetaObject().getName();
            }
            if (result.next()) {
                return name + " " + result.getString("docno").trim();
            } else {
                // When the journal has no row for this id, the text shows the raw id instead of a
                // number.
                return "<Объект не найден>(" + getId() + ")";
            }
        }

    }

}

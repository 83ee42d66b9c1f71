package j1c.ru;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class V7 {
    private static final boolean DEBAG = false;    
        
    private DataBaseAccses dba;
    private Metadatas metaData;        
            
    private Connection cn = null;    
    
    private _1SSystem _1ssystem;
        
    private HashMap<String, String> metaName;    
    
    /**
     * Stands for a missing account. It is bound to the main plan and prints as an empty string.
     */
    public final class NullAccountReference extends AccountReference implements Null{
        NullAccountReference(){
            super("     0   ", metaData.getMainPlan());
        }
        @Override
        public String toString() {
            return "";
        }
        
    }
    public interface Document{
        boolean isMark();
        String getNumber();
        java.util.Date getDate();
        Object getAttribute(String name);        
        
        Position getPosition();
        
        boolean isClosed();
    }
    final class _1SSystem{
        private String dbsign;
        private String dbsetuuid;
        private char snapshper;
        private java.util.Date accdate;
        
        public _1SSystem(){
            RecordSet rs = new RecordSet();
            ResultSet result = rs.executeQuery("select * from _1ssystem (nolock)");
            // Only the first row of _1ssystem is read.
            result.next();
            dbsign = result.getString("dbsign");
            dbsetuuid = result.getString("dbsetuuid");
            // An empty snapshper value makes charAt(0) throw StringIndexOutOfBoundsException.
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
    private java.io.File catalogDataBase;
    private java.io.File fileMD;
    
    private AccountReference getAccount(String id){
        RecordSet rs = new RecordSet();
        rs.setParameter("id", id);
        ResultSet result = rs.executeQuery("select * from _1saccs (nolock) where id=:id");
        // An id with no row in _1saccs yields a NullAccountReference instead of null.
        if (result.next()) {
            return new AccountReference(id, metaData.getType(result.getInt("planid")));
        } else {
            return new NullAccountReference();
        }
        
    }    
     
    public final class DocumentString{
        private final Metadatas.Document metaObject;
        private Hashtable<String, Property> attributes; 

        private DocumentString(Metadatas.Document metaDoc){
            this.metaObject = metaDoc;
            initAttribute();
        }
        /**
         * Clears and refills every detail attribute from the "sp" plus id columns of the current
         * row.
         */
        private void readAttributes(ResultSet result){
            this.attributes.clear();
            for (Metadatas.TableProperty property:metaObject.detail){
                this.attributes.put(property.getName(), result.getProperty("sp"+property.getId(), property));
            }
            
        }
        private void initAttribute(){
            attributes = new Hashtable<String, Property>();
            for (Metadatas.TableProperty property:metaObject.getDetail()){
                this.attributes.put(property.getName(), new Property(property));
            }
            
        }        
        public <T> T getAttribute(String name){
            Property property = attributes.get(name);
            if (property==null){
                throw new ExceptionAPI("Неизвестное имя атрибута");
            }
            // The cast is unchecked. A wrong target type fails at the caller's assignment, not
            // here.
            return (T) property.getValue();
        }
        public void setAttribute(String name, Object value){
            Property property = attributes.get(name);
            if (property==null){
                throw new ExceptionAPI("Неизвестное имя атрибута");
            }
            property.setValue(value);
        }        
            
        
    } 

    
    public final class Advance{
        private final Metadatas.Register metaObject;
        private final DocumentReference docContext;
        private int debkred;
        private int lineno;
        public static final int DEBIT = 0;
        public static final int KREDIT = 1;
        
        private Hashtable<String, Property> dimensions = new Hashtable<String, Property>();
        private Hashtable<String, Property> figures = new Hashtable<String, Property>();
        private Hashtable<String, Property> fields = new Hashtable<String, Property>();
        
        Advance(Metadatas.Register metaObject, DocumentReference docContext){
            if (metaObject==null) throw new ExceptionAPI("Попытка создания движения с null значением метаданных");
            if (docContext==null) throw new ExceptionAPI("Попытка создания регистра с null ссылкой на документ");

            this.metaObject = metaObject;
            this.docContext = docContext;
            
            initAttribute();
           

        }
        /**
         * Each dimension, figure and field is read from column "sp" plus its metadata id. The maps
         * are cleared first, so stale values never survive a reread.
         */
        private void readAttribute(ResultSet result){
            
            lineno = result.getInt("lineno_");
            dimensions.clear();
            for (Metadatas.Dimension dim:metaObject.getDimensions()){
                dimensions.put(dim.getName(), new Property(dim, result.getRef("sp"+dim.getId(), dim)));
            }
            figures.clear();
            for (Metadatas.Qualifier fig:metaObject.getFigures()){
                figures.put(fig.getName(), new Property(fig, result.getRef("sp"+fig.getId(), fig)));
            }
            fields.clear();
            for (Metadatas.Qualifier field:metaObject.getFields()){
                fields.put(field.getName(), new Property(field, result.getRef("sp"+field.getId(), field)));
            }
        }
        private void initAttribute(){
            for (Metadatas.Dimension dim:metaObject.getDimensions()){
                dimensions.put(dim.getName(), new Property(dim));
            }
            for (Metadatas.Qualifier fig:metaObject.getFigures()){
                figures.put(fig.getName(), new Property(fig));
            }
            for (Metadatas.Qualifier field:metaObject.getFields()){
                fields.put(field.getName(), new Property(field));
            }
        }
        public void setDimension(String name, Object value){
            Metadatas.Dimension dim = metaObject.getDimension(name);
            if (dim==null){
                throw new ExceptionAPI("Измерение '"+name+"' не найдено");
            }
            // The metadata check above guards this lookup, because initAttribute filled the map
            // from the same metadata names.
            dimensions.get(name).setValue(value);
        }
        public void setFigure(String name, Object value){
            Metadatas.Qualifier fig =  metaObject.getFigure(name);
            if (fig==null){
                throw new ExceptionAPI("Ресурс '"+name+"' не найден");
            }
            figures.get(name).setValue(value);
        }
        public void setField(String name, Object value){
            Metadatas.Qualifier field = metaObject.getField(name);
            if (field==null){
                throw new ExceptionAPI("Реквизит '"+name+"' не найден");
            }
            fields.get(name).setValue(value);
        }
        public int getDebkred() {
            return debkred;
        }
        
        public void setDebkred(int debkred){
            // Only DEBIT (0) and KREDIT (1) are accepted. Any other value throws and leaves the
            // direction unchanged.
            if (debkred==DEBIT || debkred==KREDIT){
                this.debkred = debkred;
            } else {
                throw new ExceptionAPI("Недопустимое значение направления движения");
            }
        }
    
            
        
    }
    
    public final class RegisterObject{
        private final DocumentObject docContext;
        private final Metadatas.Register metaObject;
        private ArrayList<Advance> advances = new ArrayList<Advance>();
        
        private RegisterObject(DocumentObject doc, String name){
            if (doc==null) throw new ExceptionAPI("Попытка создания регистра с null значением документа");
            
            docContext = doc;
            Metadatas.Document metaDoc = (Metadatas.Document) docContext.getMetaObject();
            // Only documents with operative recording may own a register, and the register name
            // must exist in the metadata.
            if (!metaDoc.isOperativeRecording()) throw new ExceptionAPI("Документ не участвует в оперативном учете");
            
            metaObject = metaData.getRegister(name);
            if (metaObject==null) throw new ExceptionAPI("Неудачная попытка создания регистра '"+name+"'");
        }
        public List<Advance> getAdvances(){
            // This is a read-only view. Later put or readAttibute calls show through it.
            return Collections.unmodifiableList(advances);
        }
        
        /**
         * The new advance is not added to this register until it is passed to put.
         */
        public Advance createAdvance(){
            return new Advance(metaObject, (DocumentReference) docContext.getRef());
        }
        private void readAttibute(){
            RecordSet rs = new RecordSet();
            rs.setParameter("iddoc", docContext.getRef());
            
            // Replaces the in-memory advances with the rows stored for this document, one Advance
            // per row.
            ResultSet result = rs.executeQuery("select * from ra"+metaObject.getId()+" (nolock) where iddoc=:iddoc");
            advances.clear();
            while(result.next()){
                Advance advance = new Advance(metaObject, (DocumentReference) docContext.getRef());
                advance.readAttribute(result);
                advances.add(advance);
            }
        }
        public void put(Advance advance){
            // The line number is taken from the document's current row at the moment of the put,
            // not when the advance was created.
            advance.lineno = docContext.row;
            advances.add(advance);
        }
        public void write(){
            // This list collects dimensions and fields from every advance, not just one, so the
            // single crdocWrite call after the loop covers all rows written.
            ArrayList<Property> cPropertys = new ArrayList<Property>();
            for (Advance advance:advances){
                RecordSet rs = new RecordSet();

                // One stored-procedure call is issued per advance. The argument order is fixed
                // here: id, row, action, direction, then docdef and position only for
                // fast-handling registers, then dimensions, figures, fields, and the four trailing
                // date and flag arguments.
                String query = "exec _1sp_RA"+metaObject.getId()+"_WriteDocAct :id, :row, :action, :direction";
                if (metaObject.isFastHandling()){
                    query+=", :docdef, :position~";
                }
                int dimIndex = 0;
                // Dimensions bind as dim0, dim1 and so on in this map's iteration order. For
                // example, two dimensions give ":dim0, :dim1".
                for (Property dimension:advance.dimensions.values()){
                    cPropertys.add(dimension);
                    String paramName = "dim"+(dimIndex++);
                    query+=", :"+paramName;
                    rs.setParameter(paramName, dimension.toInnerValue());
                }
                for (Property figure:advance.figures.values()){
                    // Figure values go into the SQL text itself rather than being bound as
                    // parameters.
                    query+=", "+figure.toInnerValue();
                }
                int fieldIndex = 0;
                for (Property field:advance.fields.values()){
                    cPropertys.add(field);
                    String paramName = "fld"+(fieldIndex++);
                    query+=", :"+paramName;
                    rs.setParameter(paramName, field.toInnerValue());
                }   
                
                query+=", :date~~, :curPeriod~~, :RepeatToTM, :SaveTurnsWithMonth";
                
                // This is the start of the period that contains the document date, passed as
                // curPeriod.
                java.util.Date curDate = docContext.getBeginOfPeriod((java.util.Date) docContext.getDate());
                
                rs.setParameter("id", docContext.getRef().getId());
                rs.setParameter("row", docContext.row);
                // The pre-increment gives each advance its own action number. Three advances
                // starting at 0 send 1, 2 and 3.
                rs.setParameter("action", ++docContext.action);
                rs.setParameter("direction", advance.getDebkred());
                // These two are set for every register but appear in the query only when fast
                // handling added their placeholders.
                rs.setParameter("docdef", docContext.metaObject.getId());
                rs.setParameter("position", docContext.getPosition());
                rs.setParameter("date", docContext.getDate());
                rs.setParameter("curPeriod", curDate);
                
                int repeatToTM=0;

                rs.setParameter("RepeatToTM", repeatToTM);
                rs.setParameter("SaveTurnsWithMonth", 0);

                rs.executeUpdate(query);
                   
            }
            // Runs once after every advance is sent, then records this register among the
            // document's movement registers.
            docContext.crdocWrite(2, docContext.date, docContext.getSelectects(cPropertys));
            docContext.movementRegisters.add(metaObject);
        }
        
    }    

            
}

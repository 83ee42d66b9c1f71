/*
 * A Swing panel for one query tab: a syntax-highlighting query editor above a Result/Message tab
 * pane, with a status bar along the bottom. connect and executeQuery each start a worker thread.
 * The thread marks the tab running, asks the console to refresh its actions, works through the V7
 * connection, and calls stopQuery once its try block ends, whether it succeeded or caught an
 * Exception. Parameters edited in ParametersDialog live in textParameters, which parseQuery and
 * executeQuery both apply to the record set before parsing. The Boolean "choice" property decides
 * whether connection details come from the stored properties or from the connection's
 * DataBaseAccses fields.
 */
import j1c.ru.DataBaseAccses;
import j1c.ru.V7;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.table.AbstractTableModel;

import org.syntax.jedit.DefaultInputHandler;
import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.SyntaxDocument;
import org.syntax.jedit.SyntaxUtilities;
import org.syntax.jedit.TextAreaDefaults;

public class FieldQuery extends JPanel{
	/**
	 * Owning tab component, which the worker threads use for the running state and the tab name;
	 * stopQuery dereferences it, so it must be set before connect or executeQuery runs.
	 */
	TabQuerys.ButtonTabComponent tab=null;
	/**
	 * Filled by setPropertys. The "choice" entry must hold a Boolean, because refreshLables and
	 * connect cast and unbox it, and a missing entry throws NullPointerException there.
	 */
	Properties propertys=new Properties();
	String file="";
	/**
	 * The current worker, replaced by each connect or executeQuery call and set to null by
	 * stopQuery.
	 */
	Thread thread;
	/**
	 * Record set of the statement being executed, stored so that stopQuery can cancel it; it is
	 * null outside executeQuery's worker.
	 */
	V7.RecordSet running;
	/**
	 * Reset at the start of each execution; refreshLables shows the time elapsed since then.
	 */
	private Date startTime=Calendar.getInstance().getTime();
	StatusBarLabel label;
	V7 v7=new V7();
	/**
	 * Ordered key/value pairs shared with ParametersModel. Duplicate keys are allowed and are
	 * passed to setParameter in list order.
	 */
	ArrayList<Entry<String, String>> textParameters=new ArrayList<Entry<String,String>>();
	JEditTextArea textQuery;
	JTabbedPane resultPane; 
	JTable resultQuery;
	JTextArea textMessage;

	/**
	 * Updates the status cells only while connected; otherwise they keep whatever they last
	 * showed.
	 */
	private void refreshLables(){
		if(v7.isConnected()){
			String server, base, user;
			if((Boolean)propertys.get("choice")){
				server=(String)propertys.get("server");
				base=(String)propertys.get("base");
				user=(String)propertys.get("user");			
			}else{
				DataBaseAccses dba=v7.getDba();
				server=dba.getField("server");
				base=dba.getField("db");
				user=dba.getField("uid");
			}
			label.base.setValue(base);
			label.server.setValue(server);
			label.user.setValue(user);
			
			// The elapsed milliseconds are reused as a Date and formatted in GMT so no zone offset
			// is added. For example, 75,000 ms shows as "00:01:15", and durations of 24 hours or
			// more wrap because HH runs only from 00 to 23.
			Date currentTime=Calendar.getInstance().getTime();
			currentTime.setTime(currentTime.getTime()-startTime.getTime());
			SimpleDateFormat formater=new SimpleDateFormat("HH:mm:ss");
			formater.setTimeZone(TimeZone.getTimeZone("GMT0:00"));
			label.time.setValue(formater.format(currentTime));
			label.grid.setValue(""+resultQuery.getRowCount()+" rows");
		}
	}
	public List<Entry<String, String>> getTextParameters(){
		return Collections.unmodifiableList(textParameters);
	}
	/**
	 * With clear set, the text replaces the area. Otherwise it is appended after a "---" separator
	 * line unless the area is blank or whitespace only, so "a" followed by "b" gives "a\n---\nb".
	 */
	private void showMessage(String text, boolean clear){
	    if(clear){
			textMessage.setText(text);
	    }else{
	    	if(textMessage.getText().trim().length()==0){
	    		textMessage.setText(text);
	    	}else{
	    		textMessage.setText(textMessage.getText()+"\n---\n"+text);
	    	}
	    }
		
	}

	
	void disconnect(){
		v7.close();
	}
	
	/**
	 * The synchronized modifier only covers creating and starting the thread; the connection
	 * itself is made on the new thread.
	 */
	synchronized void connect(){
		thread=new Thread(new Runnable(){
			public void run() {
				try{	
					tab.setRunningState("connecting...");
					ConsoleQuery1C.console.controlActions(FieldQuery.this);				
			    	// An existing connection is closed before reconnecting, so each tab holds at
			    	// most one connection.
			    	if(v7.isConnected()){
			    		v7.close();
			    	}
					if((Boolean)propertys.get("choice")){
						v7.connect(propertys.getProperty("catalog"), propertys);
						tab.name=propertys.getProperty("base");
					}else{
						v7.connect((String)propertys.get("catalog"));
						tab.name=v7.getDba().getField("db");
					}
					tab.isRunning=false;
					// The token marker is rebuilt from the newly connected v7 instance after every
					// successful connect.
					textQuery.setTokenMarker(new TokenMarker1C(v7));
					refreshLables();
					tab.isRunning=false;
				}catch(Exception e){
					// A failed connect shows an error dialog; stopQuery still runs afterwards to
					// reset the tab state.
					JOptionPane.showMessageDialog(null, "Ошибка подключения: "+e.getMessage(), "Ошибка подключения", JOptionPane.ERROR_MESSAGE);
				}
				stopQuery();
			}
			
		});
		thread.start();	
	}
	
	/**
	 * Replaces the settings with a copy of every key in props.keySet(); defaults chained behind
	 * props are not copied.
	 */
	void setPropertys(Properties props){
		propertys.clear();
		for (Iterator<Object> i=props.keySet().iterator(); i.hasNext();) {
			Object key=i.next();
			propertys.put(key, props.get(key));
		}
	}
	
	public FieldQuery(){
    super();
	label=new StatusBarLabel();
	resultQuery=new JTable(new TableModelQuery());
	TextAreaDefaults defaultArea = new TextAreaDefaults();
	defaultArea.inputHandler = new DefaultInputHandler();
	defaultArea.inputHandler.addDefaultKeyBindings();
	defaultArea.document = new SyntaxDocument();
	defaultArea.editable = true;
	defaultArea.blockCaret = false;
	defaultArea.caretVisible = true;
	defaultArea.caretBlinks = true;
	defaultArea.electricScroll = 3;
	defaultArea.cols = 80;
	// These are only the editor's preferred size; the split pane divider at 200 pixels decides the
	// actual height.
	defaultArea.rows = 1;
	defaultArea.styles = SyntaxUtilities.getDefaultSyntaxStyles();
	defaultArea.caretColor = Color.black;
	defaultArea.selectionColor = new Color(0xccccff);
	defaultArea.lineHighlightColor = new Color(0xe0e0e0);
	defaultArea.lineHighlight = true;
	defaultArea.bracketHighlightColor = Color.black;
	defaultArea.bracketHighlight = true;
	defaultArea.eolMarkerColor = new Color(0x009999);
	defaultArea.eolMarkers = false;
	defaultArea.paintInvalid = false;
	textQuery=new JEditTextArea(defaultArea);
	
	textQuery.setCaretPosition(0);
	resultPane=new JTabbedPane(JTabbedPane.BOTTOM); 
	textMessage=new JTextArea();
	textMessage.setEditable(true);

	JScrollPane scrollTextMessage = new JScrollPane(textMessage);
	scrollTextMessage.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	scrollTextMessage.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	// The Result tab starts with its own empty table; the first select in executeQuery swaps in a
	// scroll pane around resultQuery.
	JScrollPane scrollResult = new JScrollPane(new JTable(new TableModelQuery()));
	scrollResult.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	scrollResult.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	resultPane.addTab("Result", scrollResult);
	resultPane.addTab("Message", scrollTextMessage);
	resultPane.setFont(ConsoleQuery1C.mainFont);

	JSplitPane mainPanel=new JSplitPane(JSplitPane.VERTICAL_SPLIT, textQuery, resultPane);
	mainPanel.setOneTouchExpandable(true);
	mainPanel.setDividerLocation(200);
	setLayout(new BorderLayout());
	add(mainPanel, BorderLayout.CENTER);
	add(label, BorderLayout.SOUTH);
	// The status bar listens to the caret so its position cell follows the cursor.
	textQuery.addCaretListener(label);
	refreshLables();

	}
	
	/**
	 * Runs synchronously on the caller's thread. It applies the parameters to a fresh record set,
	 * shows the parse output or the exception message, and switches to the Message tab (index 1).
	 */
	void parseQuery(){
		try{
			V7.RecordSet rs=v7.getRecordSet();		
			for(Iterator<Entry<String, String>> i=textParameters.iterator();i.hasNext();){
				Entry<String, String> map=i.next();
				rs.setParameter(map.getKey(), map.getValue());
			}
			textMessage.setText(rs.parse(textQuery.getText()));
		}catch(Exception e){
			textMessage.setText(e.getMessage());
		}
		resultPane.setSelectedIndex(1);
	}
	
	void executeQuery(){
		thread=new Thread(new Runnable(){
			public void run() {
				try{
					tab.setRunningState();
					ConsoleQuery1C.console.controlActions(FieldQuery.this);

					// Reset before parsing, so the time shown covers parameter setup, parsing and
					// execution.
					startTime=Calendar.getInstance().getTime();
					String query= textQuery.getText();
					// Kept in running as well so that Stop can cancel it from another thread.
					V7.RecordSet rc = running = v7.getRecordSet();			
					for(Iterator<Entry<String, String>> i = textParameters.iterator(); i.hasNext();){
						Entry<String, String> entry = i.next();
						rc.setParameter(entry.getKey(), entry.getValue());
					}
					String parse=rc.parse(query);
					// The parse output is shown first and is replaced by the row count when
					// execution succeeds, since showMessage is called with clear set.
					textMessage.setText(parse);
					V7.ResultSet rs=null;
					// data-modifying statements are run as updates, everything else as a select; a keyword
					// counts only as a whole word, so a name such as "updated" leaves a select a select
					if(query.toLowerCase().matches("(?s).*\\b(delete|update|insert)\\b.*")){
						rc.executeUpdate(query);
						((TableModelQuery)(resultQuery.getModel())).clear();
						showMessage(String.format("(%1$s row(s) affected)", rc.getUpdateCount()), true);
						resultPane.setSelectedIndex(1);
					}else{
						rs=rc.executeQuery(query);
						((TableModelQuery)(resultQuery.getModel())).setData(rs);
						// A new scroll pane around resultQuery replaces tab 0 on every select.
						JScrollPane scrollResultQuery = new JScrollPane(resultQuery);
						scrollResultQuery.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
						scrollResultQuery.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
						resultPane.setComponentAt(0, scrollResultQuery);
						// For a select, the count shown is the number of rows loaded into the
						// table.
						showMessage(String.format("(%1$s row(s) affected)", resultQuery.getRowCount()), true);
						resultPane.setSelectedIndex(0);
					}

					refreshLables();
				}catch(Exception e){
					// Errors are appended rather than replacing the text, so the parse output
					// stays visible above them.
					showMessage(e.getMessage(), false);
					resultPane.setSelectedIndex(1);
				}
				stopQuery();
			}
		});
		thread.start();	
	}
	
	/**
	 * This is called from the worker threads once they finish, and by Stop. It cancels a running
	 * statement, marks the tab idle and lets the console refresh its actions.
	 */
	void stopQuery(){
		// After a normal finish running is still set, so cancel is also called on the completed
		// record set.
		if(running!=null){
			running.cancel();
			running=null;
		}
		thread=null;
		tab.isRunning=false;
		ConsoleQuery1C.console.controlActions(this);			
	}
	/**
	 * Read-only model that copies the whole result set into memory as strings.
	 */
	class TableModelQuery extends AbstractTableModel{
		ArrayList<Object[]> data=new ArrayList<Object[]>();	
		String[] columns=new String[0];
		
		void clear(){
			data.clear();
			columns=new String[0];
			this.fireTableStructureChanged();
			this.fireTableDataChanged();
			
		}
		/**
		 * JDBC columns are 1-based while the arrays are 0-based, hence c+1. SQL NULL becomes an
		 * empty string, and each column is read with getString.
		 */
		void setData(V7.ResultSet rs) throws SQLException{
			data.clear();
			ResultSetMetaData rsmd=rs.getMetaData();
			columns=new String[rsmd.getColumnCount()];
			for(int c=0; c<rsmd.getColumnCount();c++){
				columns[c]=rsmd.getColumnLabel(c+1);
			}
			while(rs.next()){
				Object[] row=new Object[rsmd.getColumnCount()];
				for(int c=0; c<rsmd.getColumnCount();c++){
					if(rs.getString(c+1)==null){
						row[c]="";
					}else{
						row[c]=rs.getString(c+1);
					}
				}
				data.add(row);
			}
			// The structure change makes the JTable rebuild its columns from the new labels before
			// the rows are redrawn.
			this.fireTableStructureChanged();
			this.fireTableDataChanged();
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// The column class is taken from the value in row 0; setData fills every cell with a
			// String.
			return getValueAt(0, columnIndex).getClass();
		}
		public int getColumnCount(){
			return columns.length;
		}
		public String getColumnName(int columnIndex){
			return columns[columnIndex];
		}
		public int getRowCount(){
			return data.size();
		}
		public Object getValueAt(int rowIndex, int columnIndex){
			return data.get(rowIndex)[columnIndex];
		}
		public boolean isCellEditable(int rowIndex, int columnIndex){
			return false;
		}
	}
    /**
     * A row of seven status cells; it also implements CaretListener to track the editor caret.
     */
    protected class StatusBarLabel extends JPanel implements CaretListener {
		private static final long serialVersionUID = 1044636969713340498L;

        private class StatusCell extends JLabel{
        	final String name;
        	
        	private void init(){
				setBorder(new BevelBorder(BevelBorder.LOWERED));
    			setToolTipText(name);
        	}
        	
			/**
			 * The sizes are maximums under BoxLayout, so the 1600-wide status cell takes the spare
			 * width while the others stop at 100.
			 */
			public StatusCell(String name, int x, int y) {
        		this.name=name;
				this.setMaximumSize(new Dimension(x,y));
				this.setFont(ConsoleQuery1C.mainFont);
				init();
			}
			/**
			 * The tooltip reads "name: value"; the unnamed status cell keeps a null tooltip.
			 */
			public void setValue(String value){
				if(name!=null){
		    		this.setToolTipText(name+": "+value);
				}
				setText(value);
			}
        }
    	private final StatusCell status;    	

        private final StatusCell server;
        private final StatusCell user;
        private final StatusCell base;
    	private final StatusCell time;
    	private final StatusCell grid;    	
    	private final StatusCell position;
    	
        public StatusBarLabel() {
        	BoxLayout layout = new BoxLayout(this, BoxLayout.LINE_AXIS);
        	this.setLayout(layout);
        	this.add(status=new StatusCell(null, 1600, 20));
        	this.add(server=new StatusCell("Server Name", 100, 20));
        	this.add(user=new StatusCell("User Name", 100, 20));
        	this.add(base=new StatusCell("Database Name", 100, 20));
        	this.add(time=new StatusCell("Execution Time", 100, 20));
        	this.add(grid=new StatusCell("Number of Rows", 100, 20));
        	this.add(position=new StatusCell("Caret Position", 100, 20));
            this.status.setValue("Ready");
            this.position.setValue("Ln 1, Col 1");            
        }
        @Override
		public void caretUpdate(CaretEvent e) {
			// Line and column are both shown 1-based. For example, caret offset 12 on a line
			// starting at offset 10 gives Col 3.
			int line = textQuery.getCaretLine()+1;
			int column = textQuery.getCaretPosition() - 
			textQuery.getLineStartOffset(textQuery.getCaretLine())+1;
			label.position.setValue("Ln "+line+", "+"Col "+column);
		}
    	/**
    	 * Shows a non-empty selection as an ordered range, for example dot 8 and mark 3 gives
    	 * "Sel: 3 to 8". The label is updated later on the event thread, and an empty selection
    	 * leaves it unchanged.
    	 */
    	protected void displaySelectionInfo(final int dot, final int mark) {
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				if (dot != mark) {
    					if (dot < mark) {
    						position.setText("Sel: " + dot + " to " + mark);
    					} else {
    						position.setText("Sel: " + mark + " to " + dot);
    					}
    				}
    			}
    		});

    	}
    }

	/**
	 * A modal editor for textParameters. Because init calls setVisible(true) on a modal dialog,
	 * the constructor returns only after the dialog is closed.
	 */
	public class ParametersDialog extends JDialog {
		JTable table;
		private JButton createButton(String image, String toolTip, int mnemonic){
			JButton b=new JButton(new ImageIcon(SupportToolkit.getImage(image)));
			b.setToolTipText(toolTip);
			b.setMnemonic(mnemonic);
			return b;
			
		}

		public ParametersDialog(JFrame parent){
			super(parent, true);
			setLocationRelativeTo(parent);
			init();
			
		}
		private void init(){
			setTitle("Параметры запроса");
			addWindowListener(new WindowAdapter() {
		        public void windowClosing(WindowEvent e) {
		        	// Commits an edit still in progress when the window closes, so the typed text
		        	// reaches textParameters.
		        	if(table.isEditing()){
		        		table.getCellEditor().stopCellEditing();
		        	}
		       }
			});
			table=new JTable(new ParametersModel());
			JToolBar toolBar=new JToolBar(JToolBar.HORIZONTAL);
			toolBar.setFloatable(false);
			
			JButton buttonNew=createButton("images/new_record.gif","Добавить", KeyEvent.VK_INSERT);
			buttonNew.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Appends an empty pair, notifies the table, and selects the new last row.
					textParameters.add(new AbstractMap.SimpleEntry<String, String>("", ""));
					int ind=textParameters.size()-1;
					((ParametersModel)table.getModel()).fireTableRowsInserted(ind, ind);
					table.setRowSelectionInterval(ind, ind);
				}});
			JButton buttonCopy=createButton("images/copy_record.gif","Добавить копированием", KeyEvent.VK_F9);
			buttonCopy.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Copies each selected pair to the end of the list, then selects the appended
					// block. For example, two rows selected in a list of 5 become rows 5 and 6,
					// selected as size-2 through size-1.
					int[] i=table.getSelectedRows();
					for(int j=0;j<i.length;j++){
						String key=(String) ((ParametersModel)table.getModel()).getValueAt(i[j],0);
						String val=(String) ((ParametersModel)table.getModel()).getValueAt(i[j],1);						
						textParameters.add(new AbstractMap.SimpleEntry<String, String>(key, val));
						((ParametersModel)table.getModel()).fireTableRowsInserted(textParameters.size()-1, textParameters.size()-1);
					}
					if(i.length>0){
						table.setRowSelectionInterval(textParameters.size()-i.length, textParameters.size()-1);
					}
					
				}});
			JButton buttonDelete=createButton("images/delete_record.gif","Удалить", KeyEvent.VK_DELETE);
			buttonDelete.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Deletes the lowest selected row and then rereads the selection, because
					// indices shift after each removal.
					int []i=table.getSelectedRows();
					int first=0;
					if(i.length>0){
						first=i[0];
					}
					while(i.length>0){
						textParameters.remove(i[0]);
						((ParametersModel)table.getModel()).fireTableRowsDeleted(i[0], i[0]);
						i=table.getSelectedRows();						
					}
					// Afterwards the row just above the first deleted one is selected; when row 0
					// was first, nothing is selected.
					if(first>0){
						table.setRowSelectionInterval(first-1, first-1);						
					}
				}});



			toolBar.add(buttonNew);
			toolBar.add(buttonCopy);
			toolBar.add(buttonDelete);
			
			JScrollPane scrollPane=new JScrollPane(table);
			scrollPane.setPreferredSize(new Dimension(200,250));
			
			
			JPanel content=new JPanel();
			content.setLayout(new BorderLayout());
			content.add(toolBar, BorderLayout.NORTH);
			content.add(scrollPane, BorderLayout.CENTER);
			
			getContentPane().add(content);	
			pack();
			setVisible(true);
		}
		/**
		 * A live view over textParameters, so changes appear at once in the list that the query
		 * methods read.
		 */
		class ParametersModel extends AbstractTableModel{
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return true;
			}
			public int getColumnCount(){
				return 2;
			}
			public String getColumnName(int column) {
				if(column==0){
					return "Параметр";
				}else{
					return "Значение";
				}
			}
			public int getRowCount(){
				return  textParameters.size();
			}
			public void setValueAt(Object value, int rowIndex, int columnIndex){
				Entry<String, String> entry=textParameters.get(rowIndex);
				if(columnIndex==0){
					// A key is changed by putting a new entry in the list that keeps the old
					// value; a value is set in place on the existing entry.
					textParameters.set(rowIndex, new AbstractMap.SimpleEntry<String, String>((String) value, entry.getValue()));
				}else{
					entry.setValue((String) value);
				}
				fireTableCellUpdated(rowIndex, columnIndex);
			}
			public Object getValueAt(int rowIndex, int columnIndex){
				Entry<String, String> entry=textParameters.get(rowIndex);
				if(columnIndex==0){
					return entry.getKey();
				}else{
					return entry.getValue();
				}
			}
			
		}
	}	
}

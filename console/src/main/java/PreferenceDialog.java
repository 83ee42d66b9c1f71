/*
 * Modal Swing dialog that edits the query console's connection settings: a database catalog
 * directory, server, base, user, password, port and two buffer sizes, plus a radio choice between
 * taking settings from the catalog and entering them by hand. showPreference copies a Properties
 * object into the fields, shows the dialog and waits until it is hidden, then returns
 * CHICE_ACTION_OK or CHICE_ACTION_CANCEL. The caller then reads the edited values back through
 * getPreferences, which writes them into ConsoleQuery1C.console.lastPropertys. The choice flag,
 * kept in step with the radio buttons by choiceConection, decides whether the server, base, user
 * and password fields are enabled.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.MaskFormatter;

public class PreferenceDialog extends JDialog {
	JTextField catalogField = new JTextField();	
	JTextField serverField = new JTextField();	
	JTextField baseField = new JTextField();	
	JTextField userField = new JTextField();	
	JTextField passwordField = new JPasswordField();
	JFormattedTextField bufferMaxMemory = new JFormattedTextField();
	JFormattedTextField bufferMinPackets = new JFormattedTextField();
	/**
	 * The mask lets only four digits be typed, so a port above 9999 cannot be entered in this
	 * field.
	 */
	JFormattedTextField port = new JFormattedTextField(createFormattedFiled("####"));
	
	/**
	 * True means manual settings. It mirrors the selected radio button, and getPreferences stores
	 * it as "choice".
	 */
	boolean choice = false;
	final JRadioButton dbaSettingsButton = new JRadioButton("Взять из каталога базы");
	final JRadioButton manualSettingButton = new JRadioButton("Задать настройки");

	/**
	 * Records the mode and enables the four server-side fields only for manual settings. The
	 * catalog field and its button stay enabled in both modes.
	 */
	private void choiceConection(boolean mode){
		choice = mode;
		serverField.setEnabled(mode);
		baseField.setEnabled(mode);
		userField.setEnabled(mode);
		passwordField.setEnabled(mode);
		
	}
	
	/**
	 * Writes into the console's own lastPropertys object rather than a new one, so the console
	 * sees the updated values in the same instance. "choice" goes in as a Boolean object; "port" and
	 * both buffer values go in as strings, the only properties that V7 and jTDS read.
	 */
	Properties getPreferences(){
		Properties props = ConsoleQuery1C.console.lastPropertys;
		props.put("catalog",catalogField.getText());
		props.put("server",serverField.getText());
		props.put("base",baseField.getText());
		props.put("user",userField.getText());
		props.put("password",passwordField.getText());
		props.put("choice",choice);
		props.put("port",String.valueOf(port.getValue()));
		props.put("bufferMaxMemory",String.valueOf(bufferMaxMemory.getValue()));	
		props.put("bufferMinPackets",String.valueOf(bufferMinPackets.getValue()));
		return props;
	}
	
	/**
	 * Runs while the fields are initialized, before the constructor body. An invalid mask ends the
	 * whole process with exit status -1 instead of returning null.
	 */
	private MaskFormatter createFormattedFiled(String  mask){
		MaskFormatter  formatter = null;
		try {
	         formatter = new MaskFormatter(mask);
	     } catch (Exception exc) {
	          System.err.println("formatter is bad: " + exc.getMessage());
	          System.exit(-1);
	     }
		return formatter;	
	}
	
	/**
	 * Returns CHICE_ACTION_OK only if the OK button hid the dialog; the caller should call
	 * getPreferences only in that case.
	 */
	int showPreference(Properties props ){
		catalogField.setText(props.getProperty("catalog"));
		serverField.setText(props.getProperty("server"));
		baseField.setText(props.getProperty("base"));
		userField.setText(props.getProperty("user"));
		passwordField.setText(props.getProperty("password"));
		// A stored "choice" must be absent or a Boolean, as getPreferences puts it. Absent means
		// catalog settings.
		choice = (props.get("choice")==null)?false:((Boolean)props.get("choice")).booleanValue();
		// getOrDefault accepts both an Integer and the string form written by getPreferences. A
		// missing port gives 1433, which String.valueOf turns into "1433" and Integer.valueOf back
		// into 1433; a stored "2000" parses to 2000.
		port.setValue(Integer.valueOf(String.valueOf(props.getOrDefault("port", 1433))));
		bufferMaxMemory.setValue(Integer.valueOf(String.valueOf(props.getOrDefault("bufferMaxMemory", 1024))));
		bufferMinPackets.setValue(Integer.valueOf(String.valueOf(props.getOrDefault("bufferMinPackets", 8))));
		(choice ? manualSettingButton : dbaSettingsButton).setSelected(true);
		// setSelected fires no action event, so the radio listeners do not run; the field
		// enablement is applied directly here.
		choiceConection(choice);
		
		// The dialog is modal, so this call returns only after OK, Cancel or closing the window
		// hides it, and confirmation then holds the result.
		this.setVisible(true);
		return confirmation;
	}
		
	static final int CHICE_ACTION_CANCEL = 0;
	static final int CHICE_ACTION_OK = 1;
	private int confirmation = CHICE_ACTION_CANCEL;
	
	
	public PreferenceDialog(){
		// Passing true makes the dialog modal over the console window, which is what lets
		// showPreference block until it closes.
		super(ConsoleQuery1C.console,true);
		
		// Gives each number field a Number value before the sign-correcting listeners below are
		// attached, because those listeners cast getValue() to Number on every property change.
		port.setValue(0);
		bufferMaxMemory.setValue(0);
		bufferMinPackets.setValue(0);
		
		JPanel conectionPane = new JPanel();
		GroupLayout layout = new GroupLayout(conectionPane);
		conectionPane.setLayout(layout);
		conectionPane.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(), "Настройки подключения"));
		
		ButtonGroup group = new ButtonGroup();
		group.add(dbaSettingsButton);
		group.add(manualSettingButton);
				
		// choice is still false at this point, so the catalog option starts selected;
		// showPreference selects the stored option each time the dialog is shown.
		if(!choice){
			dbaSettingsButton.setSelected(true);
		}else{
			manualSettingButton.setSelected(true);
		}
		
		JButton catalogButton = new JButton("Выбрать...");
		catalogButton.setToolTipText("Выбрать каталог базы 1С");
		catalogButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The chooser opens at the directory currently typed in the field and accepts only
				// directories. The field changes only when the user approves a choice.
				JFileChooser cc = new JFileChooser(catalogField.getText());
				cc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = cc.showDialog(PreferenceDialog.this,"Выбрать");
				if(returnVal == JFileChooser.APPROVE_OPTION)
					catalogField.setText(cc.getSelectedFile().getAbsolutePath());
			}});
		
		JLabel catalogLabel = new JLabel("Каталог");
		JLabel serverLabel = new JLabel("Сервер");
		JLabel baseLabel = new JLabel("База");
		JLabel userLabel = new JLabel("Пользователь");
		JLabel passwordLabel = new JLabel("Пароль");
		JLabel portLabel = new JLabel("Порт");
		JLabel bufferMaxMemoryLabel = new JLabel("Максимальный буфер (Кбайт)");
		JLabel bufferMinPacketsLabel = new JLabel("Минимальное количество пакетов");
		
		JPanel bufferMaxPane = new JPanel();
		// The horizontal glue before the field pushes it to the right edge of its column.
		bufferMaxPane.setLayout(new BoxLayout(bufferMaxPane,BoxLayout.LINE_AXIS));
		bufferMaxPane.add(Box.createHorizontalGlue());
		// Equal minimum, maximum and preferred sizes fix the field at 80x20 whatever the column
		// width.
		bufferMaxMemory.setMinimumSize(new Dimension(80,20));
		bufferMaxMemory.setMaximumSize(new Dimension(80,20));
		bufferMaxMemory.setPreferredSize(new Dimension(80,20));	
		bufferMaxMemory.setHorizontalAlignment(JFormattedTextField.RIGHT);
		// Fires on any property change, not only on the value. A negative entry is replaced by its
		// magnitude, e.g. -512 becomes 512, and the second event that this causes sees 512 and
		// stops.
		bufferMaxMemory.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
                int value = ((Number)bufferMaxMemory.getValue()).intValue();
                if(value<0)bufferMaxMemory.setValue(value*-1);
            }});
		bufferMaxPane.add(bufferMaxMemory);
		
		
		JPanel portPane = new JPanel();
		portPane.setLayout(new BoxLayout(portPane,BoxLayout.LINE_AXIS));
		portPane.add(Box.createHorizontalGlue());
		port.setMinimumSize(new Dimension(80,20));
		port.setMaximumSize(new Dimension(80,20));
		port.setPreferredSize(new Dimension(80,20));	
		port.setHorizontalAlignment(JFormattedTextField.RIGHT);
		port.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
                int value = ((Number)bufferMinPackets.getValue()).intValue();
                if(value<0)bufferMinPackets.setValue(value*-1);
            }});
		portPane.add(port);
		
		JPanel bufferMinPane = new JPanel();
		bufferMinPane.setLayout(new BoxLayout(bufferMinPane,BoxLayout.LINE_AXIS));
		bufferMinPane.add(Box.createHorizontalGlue());
		bufferMinPackets.setMinimumSize(new Dimension(80,20));
		bufferMinPackets.setMaximumSize(new Dimension(80,20));
		bufferMinPackets.setPreferredSize(new Dimension(80,20));	
		bufferMinPackets.setHorizontalAlignment(JFormattedTextField.RIGHT);
		// Same sign correction as for the buffer size: -4 becomes 4.
		bufferMinPackets.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
                int value = ((Number)bufferMinPackets.getValue()).intValue();
                if(value<0)bufferMinPackets.setValue(value*-1);
            }});
		bufferMinPane.add(bufferMinPackets);
		
		
		JPanel catalogPane = new JPanel();
		// Empty border of 10 pixels on the top and sides and none at the bottom, so the catalog
		// row sits close to the titled pane below.
		catalogPane.setBorder(BorderFactory.createEmptyBorder(10,10,0,10));
        catalogPane.setLayout(new BoxLayout(catalogPane,BoxLayout.X_AXIS));
        catalogPane.add(catalogLabel);
        catalogPane.add(Box.createRigidArea(new Dimension(10, 0)));
        catalogPane.add(catalogField);
        catalogPane.add(Box.createRigidArea(new Dimension(10, 0)));
        catalogPane.add(catalogButton);
        
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		// GroupLayout needs every component placed in both the horizontal and the vertical group.
		// Horizontally there are two columns: the radio buttons and labels, then the fields and
		// number panes.
		GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();
	    hGroup.addGroup(layout.createParallelGroup()
	    		.addComponent(dbaSettingsButton)
	    		.addComponent(manualSettingButton)
	    		.addComponent(serverLabel)
	    		.addComponent(baseLabel)
	    		.addComponent(userLabel)
	    		.addComponent(passwordLabel)
	    		.addComponent(portLabel)
	    		.addComponent(bufferMaxMemoryLabel)
	    		.addComponent(bufferMinPacketsLabel));
	    hGroup.addGroup(layout.createParallelGroup()
	    		.addComponent(serverField)
	    		.addComponent(baseField)
	    		.addComponent(userField)
	    		.addComponent(passwordField)
	    		.addComponent(portPane)
	    		.addComponent(bufferMaxPane)
	    		.addComponent(bufferMinPane));
	    layout.setHorizontalGroup(hGroup);

	    // Vertically each row aligns a label with its field on the text baseline, and each radio
	    // button takes a row of its own.
	    GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();
	    vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	    		.addComponent(dbaSettingsButton));
	    vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	    		.addComponent(manualSettingButton));
		vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(serverLabel)
				.addComponent(serverField));
		vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(baseLabel)
				.addComponent(baseField));
		vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(userLabel)
				.addComponent(userField));
		vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(passwordLabel)
				.addComponent(passwordField));
		vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(portLabel)
				.addComponent(portPane));
		vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(bufferMaxMemoryLabel)
				.addComponent(bufferMaxPane));
		vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(bufferMinPacketsLabel)
				.addComponent(bufferMinPane));
		layout.setVerticalGroup(vGroup);
			      	

	    // Only user clicks reach these listeners, and they keep choice and the field enablement in
	    // step with the selected button.
	    dbaSettingsButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				choiceConection(false);
			}});
		manualSettingButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				choiceConection(true);	
			}});
		
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Setting confirmation before hiding matters: hiding releases the blocked
				// showPreference call, which then reads this field.
				confirmation = CHICE_ACTION_OK;
				setVisible(false);
			}});
		// Pressing Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Cancel leaves confirmation at CHICE_ACTION_CANCEL.
				setVisible(false);
				confirmation = CHICE_ACTION_CANCEL;
			}});		
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane,BoxLayout.LINE_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(okButton);
		buttonPane.add(Box.createHorizontalStrut(10));
		buttonPane.add(cancelButton);
			
		// Fixes the preferred size of the settings pane at 400x300, and pack sizes the dialog
		// around it.
		conectionPane.setPreferredSize(new Dimension(400,300));
		
		// The JDialog content pane uses BorderLayout: catalog row on top, connection settings in
		// the middle, buttons at the bottom.
		this.add(catalogPane,BorderLayout.NORTH);
		this.add(conectionPane,BorderLayout.CENTER);
		this.add(buttonPane,BorderLayout.SOUTH);
		
		this.setTitle("Настройки подключения");
		this.setLocationByPlatform(true);
		// Sizes the dialog to its contents once, here in the constructor, so showPreference only
		// fills in the fields and shows the dialog.
		this.pack();
	}

}

/*
 * Builds the main Swing window of a query console: a menu bar and a toolbar that share one set of
 * Action objects, above a tabbed pane of FieldQuery tabs held in the static querys field. Every
 * action except Connect and Quit works on whichever tab is selected at the moment it fires.
 * Selection changes on the tab pane reach stateChanged, which passes the selected tab to
 * controlActions; that method enables or disables the actions from whether a tab exists and
 * whether its thread field is set. Connect opens a PreferenceDialog seeded with lastPropertys,
 * keeps the accepted settings for next time and opens a new tab that connects with them. Open,
 * Save and Save As move the selected tab's text to and from files, using the tab's file field as
 * the current path.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ConsoleQuery1C extends JFrame implements ChangeListener
{
    /**
     * Settings that seed the Connect dialog. The constructor fills defaults, and each accepted
     * dialog replaces the whole object, so the next connection starts from the previous one's
     * values. Values are stored as Objects such as Boolean and Integer, not only strings.
     */
    Properties lastPropertys = new Properties();

    /**
     * Static and assigned once in the constructor; the actions read it only when they fire, so it
     * is set before any of them can run.
     */
    static TabQuerys querys;
    static ConsoleQuery1C console;

    /**
     * Each action is a single instance shared by its menu item and its toolbar button, so one
     * setEnabled call greys or enables both together. Connect is the only one of these actions
     * that starts enabled.
     */
    final OpenAction openAction = new OpenAction();
    final SaveAction saveAction = new SaveAction();
    final SaveAsAction saveAsAction = new SaveAsAction();

    final ConnectAction connectAction = new ConnectAction();
    final ExecuteAction executionAction = new ExecuteAction();
    final ParseAction parseAction = new ParseAction();
    final StopAction stopAction = new StopAction();
    final ConnectPropertysAction connectionPropertysAction = new ConnectPropertysAction();
    final ParametersAction parametersAction = new ParametersAction();

    final static Font mainFont = new Font("Tahoma", Font.PLAIN, 12);

    /**
     * Writes to the selected tab's current path, or falls back to the Save As dialog when that
     * path does not exist yet.
     */
    class SaveAction extends AbstractAction
    {
        public SaveAction()
        {
            super("Сохранить", new ImageIcon(SupportToolkit.getImage("images/save.gif")));
            putValue(SHORT_DESCRIPTION, "Сохранить запрос");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
            // Stays disabled until controlActions sees a selected tab.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            save();
        }
    }

    class SaveAsAction extends AbstractAction
    {
        public SaveAsAction()
        {
            super("Сохранить как...", new ImageIcon(SupportToolkit.getImage("images/save_as.gif")));
            putValue(SHORT_DESCRIPTION, "Сохранить запрос как...");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            saveAs();
        }
    }


    class OpenAction extends AbstractAction
    {
        public OpenAction()
        {
            super("Открыть", new ImageIcon(SupportToolkit.getImage("images/open.gif")));
            putValue(SHORT_DESCRIPTION, "Загрузить SQL скрипт");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            open();
        }
    }

    /**
     * Left enabled from the start because it is the action that creates tabs, so it must work
     * while none exist.
     */
    class ConnectAction extends AbstractAction
    {
        public ConnectAction()
        {
            super("Подключиться", new ImageIcon(SupportToolkit.getImage("images/connect.gif")));
            putValue(SHORT_DESCRIPTION, "Подсоединиться к базе");
            putValue(MNEMONIC_KEY, KeyEvent.VK_O);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e)
        {
            PreferenceDialog pref = new PreferenceDialog();
            // Only CHICE_ACTION_OK from the dialog opens a connection. Any other result leaves
            // lastPropertys and the tabs as they were.
            if (pref.showPreference(lastPropertys) == PreferenceDialog.CHICE_ACTION_OK)
            {
                lastPropertys = pref.getPreferences();
                // A new tab is made for every accepted connection rather than reusing the selected
                // one; the properties are set before connect() so the connection uses them.
                FieldQuery fq = querys.createFieldQuery();
                fq.setPropertys(lastPropertys);
                fq.connect();
            }
        }
    }

    class ConnectPropertysAction extends AbstractAction
    {
        public ConnectPropertysAction()
        {
            super("Настройки подключения", new ImageIcon(SupportToolkit.getImage("images/connect_p.gif")));
            putValue(SHORT_DESCRIPTION, "Текущие настройки подключения");
            setEnabled(false);
        }

        /**
         * Shows the selected tab's own properties rather than lastPropertys, and the dialog's
         * return value is not used here.
         */
        public void actionPerformed(ActionEvent e)
        {
            // getSelectedComponent returns null when there are no tabs, hence the null check; any
            // tab is cast to FieldQuery.
            FieldQuery fq = (FieldQuery) querys.getSelectedComponent();
            if (fq != null)
            {
                PreferenceDialog pref = new PreferenceDialog();
                pref.showPreference(fq.propertys);
            }
        }
    }

    class ExecuteAction extends AbstractAction
    {
        public ExecuteAction()
        {
            super("Выполнить", new ImageIcon(SupportToolkit.getImage("images/execute.gif")));
            putValue(SHORT_DESCRIPTION, "Выполнить запрос");
            putValue(MNEMONIC_KEY, KeyEvent.VK_F5);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, ActionEvent.CTRL_MASK));
            setEnabled(false);
        }

        /**
         * After a run starts, the Execute and Stop states follow the tab's thread field through
         * controlActions.
         */
        public void actionPerformed(ActionEvent e)
        {
            FieldQuery fq = (FieldQuery) querys.getSelectedComponent();
            if (fq != null)
            {
                fq.executeQuery();
            }
        }
    }

    class StopAction extends AbstractAction
    {
        public StopAction()
        {
            super("Остановить", new ImageIcon(SupportToolkit.getImage("images/stop.gif")));
            putValue(SHORT_DESCRIPTION, "Остановить выполение запроса");
            putValue(MNEMONIC_KEY, KeyEvent.VK_PAUSE);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_PAUSE, ActionEvent.ALT_MASK));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            FieldQuery fq = (FieldQuery) querys.getSelectedComponent();
            if (fq != null)
            {
                fq.stopQuery();
            }
        }
    }

    class ParseAction extends AbstractAction
    {
        public ParseAction()
        {
            super("Парсить", new ImageIcon(SupportToolkit.getImage("images/parse.gif")));
            putValue(SHORT_DESCRIPTION, "Парсить запрос");
            putValue(MNEMONIC_KEY, KeyEvent.VK_F6);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F6, ActionEvent.CTRL_MASK));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            FieldQuery fq = (FieldQuery) querys.getSelectedComponent();
            if (fq != null)
            {
                fq.parseQuery();
            }
        }
    }

    class ParametersAction extends AbstractAction
    {
        public ParametersAction()
        {
            super("Параметры", new ImageIcon(SupportToolkit.getImage("images/propertys.gif")));
            putValue(SHORT_DESCRIPTION, "Параметры запроса");
            putValue(MNEMONIC_KEY, KeyEvent.VK_P);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            FieldQuery fq = (FieldQuery) querys.getSelectedComponent();
            if (fq != null)
            {
                // ParametersDialog is an inner class of FieldQuery, so it is created through the
                // selected tab's instance and can reach that tab's state; the frame is passed as
                // its first argument.
                fq.new ParametersDialog(ConsoleQuery1C.this);
            }
        }
    }

    /**
     * Maps three states to action availability. No tab: everything here is disabled, leaving only
     * Connect and Quit usable. Tab with a null thread: all on except Stop. Tab with a thread:
     * Execute off and Stop on, so a running query can be stopped but not started a second time.
     */
    void controlActions(FieldQuery fq)
    {
        if (fq == null)
        {
            parseAction.setEnabled(false);
            executionAction.setEnabled(false);
            stopAction.setEnabled(false);
            connectionPropertysAction.setEnabled(false);
            parametersAction.setEnabled(false);

            openAction.setEnabled(false);
            saveAction.setEnabled(false);
            saveAsAction.setEnabled(false);
            return;   
        }
        if (fq.thread == null)
        {
            parseAction.setEnabled(true);
            executionAction.setEnabled(true);
            stopAction.setEnabled(false);
            connectionPropertysAction.setEnabled(true);
            parametersAction.setEnabled(true);

            openAction.setEnabled(true);
            saveAction.setEnabled(true);
            saveAsAction.setEnabled(true);
        }
        else
        {
            parseAction.setEnabled(true);
            executionAction.setEnabled(false);
            stopAction.setEnabled(true);
            connectionPropertysAction.setEnabled(true);
            parametersAction.setEnabled(true);

            openAction.setEnabled(true);
            saveAction.setEnabled(true);
            saveAsAction.setEnabled(true);
        }
    }



    /**
     * Encodes with the platform default charset and replaces any existing file content. A failure
     * is only shown in a dialog and is not passed back, so callers cannot tell whether the write
     * succeeded.
     */
    private void saveToFile(String value, String filename)
    {
        try (FileOutputStream osr = new FileOutputStream(filename))
        {
            osr.write(value.getBytes());
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, "Не удалось сохранить файл: " + e.getMessage(), "Ошибка записи", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns null after showing an error dialog if anything fails, so an unreadable file is told
     * from an empty one. Bytes are decoded with the platform default charset, the same one
     * saveToFile encodes with.
     */
    private String readFromFile(String fileName)
    {
        String result = null;
        try (FileInputStream isr = new FileInputStream(fileName))
        {
            // The buffer is sized from what the stream reports as available, and a single read
            // fills it.
            byte[] buf = new byte[isr.available()];
            isr.read(buf);
            result = new String(buf);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, "Не удалось прочиать файл: " + e.getMessage(), "Ошибка чтения", JOptionPane.ERROR_MESSAGE);
        }
        return result;
    }

    void open()
    {
        FieldQuery fq = (FieldQuery) querys.getSelectedComponent();
        if (fq == null) return;

        // The chooser opens at the tab's current path, and the filter lists only files ending in
        // sql.
        JFileChooser cc = new JFileChooser(fq.file);
        cc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Query Files (*sql)", "sql");
        cc.setFileFilter(filter);
        int returnVal = cc.showDialog(null, "Открыть скрипт");
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            // The tab's path and text change only when the user approves a file that could be read;
            // a cancelled dialog or an unreadable file leaves both untouched.
            String text = readFromFile(cc.getSelectedFile().getAbsolutePath());
            if (text != null)
            {
                fq.file = cc.getSelectedFile().getAbsolutePath();
                fq.textQuery.setText(text);
            }
        }
    }

    void saveAs()
    {
        FieldQuery fq = (FieldQuery) querys.getSelectedComponent();
        if (fq == null) return;

        JFileChooser cc = new JFileChooser(fq.file);
        cc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Query Files (*sql)", "sql");
        cc.setFileFilter(filter);
        int returnVal = cc.showDialog(null, "Сохранить скрипт");
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            // The tab's path is updated before writing, so it keeps the new path even if the write
            // fails. A later Save then finds no file there and opens this dialog again.
            fq.file = cc.getSelectedFile().getAbsolutePath();
            saveToFile(fq.textQuery.getText(), fq.file);
        }
    }

    void save()
    {
        FieldQuery fq = (FieldQuery) querys.getSelectedComponent();
        if (fq == null) return;

        // Existing file: overwritten directly. A path that does not exist on disk, for example one
        // never saved, goes through the Save As dialog instead.
        File f = new File(fq.file);

        if (f.exists())
        {
            saveToFile(fq.textQuery.getText(), fq.file);
        }
        else
        {
            saveAs();
        }
    }





    /**
     * Connect is not on the toolbar; it is reached only from the File menu.
     */
    private JToolBar createToolBar()
    {
        JToolBar toolBar = new JToolBar(JToolBar.HORIZONTAL);
        toolBar.setFloatable(false);

        JButton buttonOpen = new JButton(openAction);
        // A JButton built from an Action takes the action's name as its label, so the text is
        // cleared to leave only the icon, while the tooltip still comes from SHORT_DESCRIPTION.
        buttonOpen.setText("");
        toolBar.add(buttonOpen);

        JButton buttonSave = new JButton(saveAction);
        buttonSave.setText("");
        toolBar.add(buttonSave);

        toolBar.addSeparator();

        JButton buttonParse = new JButton(parseAction);
        buttonParse.setText("");
        toolBar.add(buttonParse);

        JButton buttonExecute = new JButton(executionAction);
        buttonExecute.setText("");
        toolBar.add(buttonExecute);

        JButton buttonStop = new JButton(stopAction);
        buttonStop.setText("");
        toolBar.add(buttonStop);

        JButton buttonParameters = new JButton(parametersAction);
        buttonParameters.setText("");
        toolBar.add(buttonParameters);

        toolBar.addSeparator();

        JButton buttonConnectionPropertys = new JButton(connectionPropertysAction);
        buttonConnectionPropertys.setText("");
        toolBar.add(buttonConnectionPropertys);

        return toolBar;
    }

    /**
     * Menu items built from actions show each action's name, icon and accelerator. Quit is the
     * only item with its own listener instead of an action.
     */
    private JMenuBar createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();

        JMenu menuFile = new JMenu("Файл");
        menuFile.setMnemonic(KeyEvent.VK_F);

        JMenu menuQuery = new JMenu("Запрос");
        menuQuery.setMnemonic(KeyEvent.VK_Q);

        // Quit is given Q both as the item mnemonic and, with Alt, as its accelerator.
        JMenuItem menuExit = new JMenuItem("Quit",KeyEvent.VK_Q);
        menuExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.ALT_MASK));

        menuFile.add(connectAction);
        menuFile.addSeparator();

        menuFile.add(openAction);
        menuFile.add(saveAction);
        menuFile.add(saveAsAction);
        menuFile.add(menuExit);


        menuQuery.add(parseAction);
        menuQuery.add(executionAction);
        menuQuery.add(stopAction);
        menuQuery.add(parametersAction);
        menuQuery.addSeparator();
        menuQuery.add(connectionPropertysAction);


        menuBar.add(menuFile);
        menuBar.add(menuQuery);

        menuExit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Disposing and then calling System.exit ends the whole JVM, including any query
                // threads still running, exactly as closing the window does.
                dispose();
                System.exit(0);
            }
        });

        return menuBar;
    }

    public ConsoleQuery1C()
	{
        setIconImage(SupportToolkit.getImage("images/logo.gif"));

        setTitle("1C-SQL Query Analyzer");

        // The tab pane and its change listener are set up before the menus and toolbar, so the
        // first tab change already reaches controlActions.
        querys = new TabQuerys(JTabbedPane.TOP);
        querys.addChangeListener(this);

        // Default keys for the first Connect dialog; later dialogs start from whatever the
        // previous accepted dialog returned.
        lastPropertys.put("choice", Boolean.FALSE);
        lastPropertys.put("port", 1433);
        lastPropertys.put("bufferMaxMemory", 1024);
        lastPropertys.put("bufferMinPackets", 8);

        setJMenuBar(createMenuBar());

        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());
        // The toolbar sits in its own panel at the top, and the tab pane fills the rest of the
        // frame.
        contentPane.add(createToolBar(), BorderLayout.NORTH);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                dispose();
                System.exit(0);
            }
        });

        // pack() in main sizes the frame from this preferred size, giving an 800 by 600 window.
        setPreferredSize(new Dimension(800, 600));
        getContentPane().add(contentPane, BorderLayout.NORTH);
        getContentPane().add(querys, BorderLayout.CENTER);
    }


    public static void main(String[] args)
    {
            // The frame is kept in the static console field after construction.
            console = new ConsoleQuery1C();
            console.pack();
            console.setLocationByPlatform(true);
            console.setVisible(true);
    }


    /**
     * Runs whenever the selected tab changes, including when the first tab appears or the last one
     * goes, in which case the selected component is null and controlActions disables the tab
     * actions.
     */
    public void stateChanged(ChangeEvent e)
    {
        controlActions((FieldQuery) querys.getSelectedComponent());
    }

}

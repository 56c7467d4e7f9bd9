/*
 * Plain stand-in for the host's class of this name: the studio that loads a plug-in, with its
 * lookup, record loop, pages (tabs), command menus, Preferences dialog and file opening. Run as
 * main(plug-in class, data files...); constructing a Studio opens no window.
 */
package org.freehep.application.studio;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.freehep.application.Application;
import org.freehep.application.mdi.PageManager;
import org.freehep.jas.services.FileHandler;
import org.freehep.jas.services.PreferencesTopic;
import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.RecordLoop;
import org.freehep.util.FreeHEPLookup;
import org.freehep.util.commanddispatcher.CommandTargetManager;

public class Studio extends Application {

    private final JMenuBar menuBar = new JMenuBar();
    private final JTabbedPane tabs = new JTabbedPane();
    private final PageManager pageManager = new PageManager(tabs);
    private final CommandTargetManager commandTargetManager = new CommandTargetManager(menuBar);
    private final DefaultRecordLoop loop = new DefaultRecordLoop();

    private final ActionListener menuAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            if (command.equals("Open...")) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showOpenDialog(Studio.this) == JFileChooser.APPROVE_OPTION) {
                    open(chooser.getSelectedFile());
                }
            } else if (command.equals("Preferences...")) {
                showPreferences();
            } else if (command.equals("Exit")) {
                System.exit(0);
            } else {
                loop.execute(RecordLoop.Command.valueOf(command.toUpperCase()));
            }
        }
    };

    public Studio() {
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        menuBar.add(menu("File", "Open...", "Preferences...", "Exit"));
        menuBar.add(menu("Loop", "Go", "Next", "Pause"));
        getLookup().add(loop);
    }

    private JMenu menu(String name, String... items) {
        JMenu menu = new JMenu(name);
        for (String item : items) {
            menu.add(new JMenuItem(item)).addActionListener(menuAction);
        }
        return menu;
    }

    public FreeHEPLookup getLookup() {
        return FreeHEPLookup.instance();
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public CommandTargetManager getCommandTargetManager() {
        return commandTargetManager;
    }

    /**
     * Hands the plug-in this studio and calls its init().
     */
    public void load(Plugin plugin) {
        plugin.setApplication(this);
        plugin.init();
    }

    /**
     * Opens the file with the first file handler in the lookup that accepts it.
     */
    void open(File file) {
        for (FileHandler handler : getLookup().lookupAll(FileHandler.class)) {
            if (handler.accept(file)) {
                try {
                    handler.openFile(file);
                } catch (IOException x) {
                    x.printStackTrace();
                    JOptionPane.showMessageDialog(this, x.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
                }
                return;
            }
        }
        JOptionPane.showMessageDialog(this, "No handler accepts " + file, "Open", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows every preferences topic in the lookup as a tab; OK applies each topic to its own page.
     */
    void showPreferences() {
        List<PreferencesTopic> topics = getLookup().lookupAll(PreferencesTopic.class);
        JTabbedPane pages = new JTabbedPane();
        for (PreferencesTopic topic : topics) {
            pages.addTab(String.join("/", topic.path()), topic.component());
        }
        if (JOptionPane.showConfirmDialog(this, pages, "Preferences", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            for (int i = 0; i < topics.size(); i++) {
                topics.get(i).apply((JComponent) pages.getComponentAt(i));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        final Studio studio = new Studio();
        studio.load((Plugin) Class.forName(args[0]).getDeclaredConstructor().newInstance());
        for (int i = 1; i < args.length; i++) {
            studio.open(new File(args[i]));
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Studio");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setJMenuBar(studio.menuBar);
                frame.setContentPane(studio);
                frame.setSize(900, 600);
                frame.setVisible(true);
            }
        });
    }
}

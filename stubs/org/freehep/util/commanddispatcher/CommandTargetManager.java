/*
 * Plain stand-in for the host's class of this name: gives each command processor a menu in the
 * studio's menu bar, with one item per public no-argument on<Name>() method.
 */
package org.freehep.util.commanddispatcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class CommandTargetManager {

    private final JMenuBar menuBar;

    public CommandTargetManager(JMenuBar menuBar) {
        this.menuBar = menuBar;
    }

    public void add(final CommandProcessor processor) {
        JMenu menu = new JMenu(processor.getClass().getSimpleName());
        for (final Method method : processor.getClass().getMethods()) {
            if (method.getName().startsWith("on") && method.getParameterCount() == 0) {
                JMenuItem item = new JMenuItem(method.getName().substring(2));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            method.invoke(processor);
                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                    }
                });
                menu.add(item);
            }
        }
        menuBar.add(menu);
    }
}

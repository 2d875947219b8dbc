package com.st.microxplorer.maingui;

import com.st.microxplorer.userpreference.UserPreferencesMenuTab;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the host's preferences dialog: one tab for each registered tab, in getTabIndex
 * order, and OK and Cancel buttons that commit or cancel every tab and close the dialog.
 */
public class UserPreferencesView extends JDialog {

    private final List<UserPreferencesMenuTab> tabs = new ArrayList<>();

    public UserPreferencesView(List<UserPreferencesMenuTab> registered) {
        super((Frame) null, "User Preferences", true);
        tabs.addAll(registered);
        tabs.sort(Comparator.comparingInt(UserPreferencesMenuTab::getTabIndex));
        JTabbedPane pane = new JTabbedPane();
        for (UserPreferencesMenuTab tab : tabs) {
            pane.addTab(tab.getTitle(), tab.getPanel());
        }
        JPanel buttons = new JPanel();
        buttons.add(button("OK", UserPreferencesMenuTab::commitChanges));
        buttons.add(button("Cancel", UserPreferencesMenuTab::cancelChanges));
        add(pane, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Runs each tab's initializeGui() listener, then shows the dialog until it is closed.
     */
    public void open() {
        runAll(UserPreferencesMenuTab::initializeGui, new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "open"));
        setVisible(true);
    }

    private JButton button(String text, Function<UserPreferencesMenuTab, ActionListener> action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            runAll(action, e);
            dispose();
        });
        return button;
    }

    private void runAll(Function<UserPreferencesMenuTab, ActionListener> action, ActionEvent e) {
        for (UserPreferencesMenuTab tab : tabs) {
            action.apply(tab).actionPerformed(e);
        }
    }
}

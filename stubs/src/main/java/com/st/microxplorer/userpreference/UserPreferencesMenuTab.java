package com.st.microxplorer.userpreference;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Stand-in for the host's interface of a tab in the preferences dialog.
 */
public interface UserPreferencesMenuTab {

    JPanel getPanel();

    String getTitle();

    int getTabIndex();

    ActionListener initializeGui();

    ActionListener commitChanges();

    ActionListener cancelChanges();
}

package com.st.microxplorer.userpreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's user preferences: keeps the tabs that plug-ins add to the dialog.
 */
public class UserPreferences {

    private final List<UserPreferencesMenuTab> tabs = new ArrayList<>();

    public void addToUserPreferencesView(UserPreferencesMenuTab tab) {
        tabs.add(tab);
    }

    public List<UserPreferencesMenuTab> getTabs() {
        return tabs;
    }
}

package com.st.microxplorer.maingui;

/**
 * Stand-in for the host's main panel: the name and version of the IDE hosting the tool in the
 * IDE-plugin mode, null otherwise.
 */
public final class MainPanel {

    private static String hostName;
    private static String hostVersion;

    private MainPanel() {
    }

    public static void setHost(String name, String version) {
        hostName = name;
        hostVersion = version;
    }

    public static String getHostName() {
        return hostName;
    }

    public static String getHostVersion() {
        return hostVersion;
    }
}

package com.st.microxplorer.maingui;

/**
 * Stand-in for the host's About box: the tool's version.
 */
public final class About {

    private About() {
    }

    public static String getVersion() {
        return "1.0.0";
    }

    public static String getFullVersion() {
        return "1.0.0-RC1";
    }
}

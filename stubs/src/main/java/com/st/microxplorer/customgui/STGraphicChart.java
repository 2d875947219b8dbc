package com.st.microxplorer.customgui;

import java.awt.Color;

/**
 * Stand-in for the host's chart colours: the one the plug-in uses for its links.
 */
public enum STGraphicChart {
    LightBlue(new Color(0x3399FF));

    private final Color color;

    STGraphicChart(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}

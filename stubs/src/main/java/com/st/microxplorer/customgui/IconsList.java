package com.st.microxplorer.customgui;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the host's icon set: each icon is a blank placeholder image.
 */
public enum IconsList {
    PaneInfo;

    public Image getImage(int size) {
        return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    }
}

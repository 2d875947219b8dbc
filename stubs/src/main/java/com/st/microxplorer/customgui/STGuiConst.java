package com.st.microxplorer.customgui;

/**
 * Stand-in for the host's GUI constants: sizes are not scaled here.
 */
public final class STGuiConst {

    private STGuiConst() {
    }

    public static int resizeInt(double size) {
        return (int) size;
    }
}

package com.st.microxplorer.mxsystem;

import com.st.microxplorer.maingui.About;
import com.st.microxplorer.mcu.Mcu;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Stand-in for the host's system: the current MCU, the tool version, and the save and close
 * project events sent to its listeners.
 */
public final class MxSystem {

    private static final MxSystem mxSystem = new MxSystem();
    private static Mcu mcu = new Mcu("none", "none");
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public static MxSystem getMxSystem() {
        return mxSystem;
    }

    public static Mcu getMxMcu() {
        return mcu;
    }

    public static void setMxMcu(Mcu current) {
        mcu = current;
    }

    public String getMxCubeVersion() {
        return About.getVersion();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    public void fireSaveProject(String projectPath) {
        support.firePropertyChange("EventMxSystemSaveProject", null, projectPath);
    }

    public void fireCloseProject() {
        support.firePropertyChange("EventMxSystemCloseProject", null, null);
    }
}

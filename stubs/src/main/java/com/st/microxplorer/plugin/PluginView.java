package com.st.microxplorer.plugin;

import com.lowagie.text.Document;
import com.st.microxplorer.userpreference.UserPreferences;

import java.awt.Component;
import java.io.PrintWriter;

import javax.swing.JTabbedPane;

/**
 * Stand-in for the host's base class of plug-ins: the methods that the analytics plug-in
 * overrides, doing nothing here, and the application type that the host sets before it creates
 * plug-ins.
 */
public abstract class PluginView {

    /**
     * The modes the host can run in.
     */
    public enum ApplicationType {
        STM32CUBEMX, CUBEIDEPLUGIN, ECLIPSEPLUGIN, STANDALONEUPDATER, STM8CUBEMX, STANDALONEMCUFINDER
    }

    public static ApplicationType applicationType;

    public abstract String getName();

    public abstract Object getSpecificTask(int taskId, Object taskParameter);

    public Component getUI() {
        return null;
    }

    public boolean isVisible() {
        return false;
    }

    public void resize() {
    }

    public int generatePdfReport(Document document, int chapterNb) {
        return chapterNb;
    }

    public boolean generateTextReport(PrintWriter out) {
        return false;
    }

    public void skipToError(String error) {
    }

    public void addToToolBar(IPluginToolBar toolbar) {
    }

    public void addToMenuBar(IPluginMenuBar menu) {
    }

    public void addToOutputTab(JTabbedPane outputTab) {
    }

    public void addToUserPreferences(UserPreferences userPreferences) {
    }

    public void exit() {
    }

    public void addToRibbonBar(IPluginRibbonBar ribbon) {
    }

    public void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl, String newProjectButtonLbl, String newConfigurationButtonLbl) {
    }

    public String getPathName() {
        return "";
    }

    public String getViewName() {
        return getName();
    }
}

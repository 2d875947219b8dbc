package com.st.microxplorer.plugin;

/**
 * Stand-in for the host's interface of the same name; the analytics plug-in adds nothing to it.
 */
public interface IPluginMenuBar {
}

package com.st.microxplorer.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's plug-in registry: plug-ins are found by getName().
 */
public final class PluginManage {

    private static final Map<String, PluginView> plugins = new ConcurrentHashMap<>();

    private PluginManage() {
    }

    public static void addPlugin(PluginView plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public static PluginView getPlugin(String name) {
        return plugins.get(name);
    }
}

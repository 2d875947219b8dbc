package com.st.microxplorer.example;

import com.st.components.util.CommandLineManager;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.maingui.UserPreferencesView;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugin.PluginView.ApplicationType;
import com.st.microxplorer.plugins.analytics.AnalyticsPlugin;
import com.st.microxplorer.userpreference.UserPreferences;

import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Example host, a stand-in that does the host program's part and no more: it sets the
 * application type (first argument; the IDE's name and version follow in the IDE-plugin mode),
 * registers an "Updater" stand-in, loads the analytics plug-in, then reads typed lines:
 * task ID [ARGS], mcu NAME FAMILY, save PATH, close, prefs, exit, or a command of the plug-in.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(String... args) throws IOException {
        PluginView.applicationType = args.length > 0 ? ApplicationType.valueOf(args[0]) : ApplicationType.STM32CUBEMX;
        if (args.length > 2) {
            MainPanel.setHost(args[1], args[2]);
        }
        PluginManage.addPlugin(new PluginView() {
            @Override
            public String getName() {
                return "Updater";
            }

            @Override
            public Object getSpecificTask(int taskId, Object taskParameter) {
                return taskId == 28 ? 10 : null; // 10: proxy settings applied
            }
        });
        AnalyticsPlugin plugin = new AnalyticsPlugin();
        PluginManage.addPlugin(plugin);
        UserPreferences userPreferences = new UserPreferences();
        plugin.addToUserPreferences(userPreferences);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
            String[] words = line.trim().split("\\s+", 2);
            String[] rest = (words.length > 1 ? words[1] : "").split("\\s+", 2);
            String afterFirst = rest.length > 1 ? rest[1] : "";
            switch (words[0]) {
                case "task":
                    int taskId = Integer.parseInt(rest[0]);
                    plugin.getSpecificTask(taskId, taskParameter(taskId, afterFirst));
                    break;
                case "mcu":
                    MxSystem.setMxMcu(new Mcu(rest[0], afterFirst));
                    break;
                case "save":
                    MxSystem.getMxSystem().fireSaveProject(words[1]);
                    break;
                case "close":
                    MxSystem.getMxSystem().fireCloseProject();
                    break;
                case "prefs":
                    new UserPreferencesView(userPreferences.getTabs()).open();
                    break;
                case "":
                    break;
                default:
                    CommandLineManager.runCommand(line);
            }
        }
        // what the host does at a user exit
        plugin.exit();
        plugin.getSpecificTask(2, null);
        plugin.getSpecificTask(13, null);
    }

    /**
     * The parameter of each task, built from the rest of the typed line.
     */
    private static Object taskParameter(int taskId, String rest) {
        String[] words = rest.split("\\s+");
        switch (taskId) {
            case 1:
                return new File(rest);
            case 4:
                return new HashMap<>(Map.of(words[0], Arrays.asList(words).subList(1, words.length)));
            case 8:
            case 12:
            case 14:
                return Arrays.asList(words[0], words.length > 1 ? words[1] : "");
            case 11:
                return Arrays.<Object>asList(words[0], Arrays.asList(words).subList(1, words.length));
            case 99:
                return new MouseEvent(new JPanel(), MouseEvent.MOUSE_CLICKED, Long.parseLong(rest), 0, 0, 0, 1, false);
            case 2:
            case 3:
            case 10:
            case 13:
                return null;
            default:
                return rest;
        }
    }
}

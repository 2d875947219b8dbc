/*
 * The tests build AnalyticsPlugin under a chosen application type and drive it through
 * getSpecificTask with numeric task IDs, through MxSystem save and close events, through its
 * preferences tab and through the user_analytics command. They then check the lines AnalyticsAPI
 * appends to saved.txt and sent.txt in the outbox folder, and the values left in the shared
 * preferences node. host() resets all shared static state before each test, and start() must run
 * before any task because it creates the plugin under test. Save and close effects are not read at
 * once: the tests poll the outbox or the Updater's call count first.
 */
package com.st.microxplorer.plugins.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.components.util.CommandLineManager;
import com.st.library.analyticscore.AnalyticsAPI;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugin.PluginView.ApplicationType;
import com.st.microxplorer.userpreference.UserPreferences;
import com.st.microxplorer.userpreference.UserPreferencesMenuTab;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in as the host does, and reads what reaches the analytics outbox and the
 * preferences node.
 */
class AnalyticsPluginTest {

    /**
     * The analytics.outbox property must be set for the run, because Paths.get of the null that
     * getProperty gives for a missing property throws and the class fails to load. It must name
     * the same folder AnalyticsAPI writes to.
     */
    private static final Path OUTBOX = Paths.get(System.getProperty("analytics.outbox"));
    /**
     * This is the node AnalyticsAPI keeps its preferences in, so clearing or reading it here acts
     * on the plugin's stored state.
     */
    private static final Preferences NODE = Preferences.userRoot().node("/com/st/library/analyticscore");
    /**
     * The key AnalyticsAPI.initialize builds as "isEnable" + tool ID name + version, here for
     * STM32CUBEMX and version 1.0.0.
     */
    private static final String ENABLE_KEY = "isEnableSTM32CUBEMX1.0.0";
    /**
     * The two entries every standalone record ends its data with, written as the LinkedHashMap's
     * toString shows them.
     */
    private static final String MANDATORY = "ExecutionMode=[Standalone], ReleaseNumber=[1.0.0-RC1]";

    /**
     * Counts every call to any registered Updater, whatever the task ID, and the save tests judge
     * that a save was handled by it.
     */
    private final AtomicInteger updaterCalls = new AtomicInteger();
    private AnalyticsPlugin plugin;
    /**
     * JUnit gives each test a fresh folder for its project files.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void host() throws Exception {
        // Removing the enable key makes each start() find it missing, so standalone mode writes
        // ENABLED again.
        NODE.clear();
        // This must follow NODE.clear(): with no enable key the state is ASK_ME_AGAIN, so keep()
        // empties the pending events and data without writing them.
        AnalyticsAPI.save(); // analytics is not enabled now: drops what an earlier test left pending
        // A missing file reads as an empty string through outbox(), so every test starts from two
        // empty outbox files.
        for (String file : List.of("saved.txt", "sent.txt")) {
            Files.deleteIfExists(OUTBOX.resolve(file));
        }
        // One test sets this property, and leaving it set would stop analytics in every later
        // test.
        System.clearProperty("MX_ANALYTICS_SKIP");
        // With no host, records name the tool without the " in NAME VERSION" suffix the IDE-plugin
        // test expects.
        MainPanel.setHost(null, null);
        // MCU1 and FAM1 reach records as mcu and series, and MCU1 is part of the project ID.
        MxSystem.setMxMcu(new Mcu("MCU1", "FAM1"));
        // The save tests expect status 10 from task 28. The proxy-failure test registers a second
        // Updater answering 9 before start.
        registerUpdater(10);
    }

    @AfterEach
    void unload() {
        // start() also calls this, so the previous plugin stops receiving MxSystem's save and
        // close events before its replacement is built.
        MxSystem.getMxSystem().removePropertyChangeListener(plugin);
    }

    private void registerUpdater(int status) {
        PluginManage.addPlugin(new PluginView() {
            @Override
            public String getName() {
                return "Updater";
            }

            @Override
            public Object getSpecificTask(int taskId, Object taskParameter) {
                updaterCalls.incrementAndGet();
                // Only task 28 gets an answer; any other ID gives null but still counts as a call.
                return taskId == 28 ? status : null;
            }
        });
    }

    /**
     * The static type is set before the plugin is constructed. Calling start() again within a test
     * acts as a restart that keeps the preferences as they are.
     */
    private AnalyticsPlugin start(ApplicationType type) {
        unload();
        PluginView.applicationType = type;
        plugin = new AnalyticsPlugin();
        return plugin;
    }

    /**
     * The return value is ignored: the effects are read only from the outbox and the preferences
     * node.
     */
    private void task(int taskId, Object parameter) {
        plugin.getSpecificTask(taskId, parameter);
    }

    private static String outbox(String file) throws IOException {
        Path path = OUTBOX.resolve(file);
        return Files.exists(path) ? Files.readString(path) : "";
    }

    /**
     * Polls at most 100 times, 50 ms apart (about 5 s), and then returns the content whether or
     * not it holds the expected text, leaving the verdict to the caller's assertions.
     */
    private static String await(String file, String expected) throws Exception {
        for (int i = 0; i < 100 && !outbox(file).contains(expected); i++) {
            Thread.sleep(50);
        }
        return outbox(file);
    }

    /**
     * After the count is reached, or after about 5 s, it waits 300 ms more so that later calls or
     * outbox writes land before the caller asserts an exact count.
     */
    private void awaitUpdaterCalls(int count) throws InterruptedException {
        for (int i = 0; i < 100 && updaterCalls.get() < count; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    /**
     * For name P1 the file holds Mcu.Name=P1 and Mcu.Family=FAM1, which reach records as
     * Mcu.Name=[P1] and Mcu.Family=[FAM1]; NotInSpec never shows in the expected records, because
     * registerFile keeps only keys listed in the ioc spec.
     */
    private File project(String name) throws IOException {
        Path ioc = dir.resolve(name);
        Files.writeString(ioc, "Mcu.Name=" + name + "\nMcu.Family=FAM1\nNotInSpec=1\n");
        return ioc.toFile();
    }

    /**
     * A click stamped with the given time in milliseconds, which task 99 passes to the plugin as
     * user input.
     */
    private static MouseEvent inputAt(long when) {
        return new MouseEvent(new JPanel(), MouseEvent.MOUSE_CLICKED, when, 0, 0, 0, 1, false);
    }

    /**
     * Gives null when the plugin added no tab, which the first test reads as analytics not being
     * offered in that mode.
     */
    private UserPreferencesMenuTab preferencesTab() {
        UserPreferences preferences = new UserPreferences();
        plugin.addToUserPreferences(preferences);
        return preferences.getTabs().isEmpty() ? null : preferences.getTabs().get(0);
    }

    /**
     * Assumes the tab's panel holds a JPanel whose first component is the checkbox; any other
     * layout throws ClassCastException.
     */
    private static JCheckBox checkbox(UserPreferencesMenuTab tab) {
        return (JCheckBox) ((JPanel) tab.getPanel().getComponent(0)).getComponent(0);
    }

    @Test
    void onlyTheStandaloneAndIdePluginModesAreAllowedUnlessSkipped() {
        for (ApplicationType type : ApplicationType.values()) {
            start(type);
            // Only the standalone and IDE-plugin modes may add a tab, and the type name serves as
            // the failure message.
            boolean allowed = type == ApplicationType.STM32CUBEMX || type == ApplicationType.CUBEIDEPLUGIN;
            assertEquals(allowed, preferencesTab() != null, type.name());
        }
        // A value of "Yes" removes the tab even in standalone mode, while "no" leaves it there.
        System.setProperty("MX_ANALYTICS_SKIP", "Yes");
        start(ApplicationType.STM32CUBEMX);
        assertEquals(null, preferencesTab());
        System.setProperty("MX_ANALYTICS_SKIP", "no");
        start(ApplicationType.STM32CUBEMX);
        assertTrue(preferencesTab() != null);
    }

    @Test
    void standaloneCreatesTheEnableKeyOnlyWhenMissing() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        assertEquals("ENABLED", NODE.get(ENABLE_KEY, ""));
        // A user's choice must survive a restart: with DISABLED kept, event A from task 0 is
        // dropped at the task 10 flush, so sent.txt stays empty.
        NODE.put(ENABLE_KEY, "DISABLED");
        start(ApplicationType.STM32CUBEMX);
        task(0, "A");
        task(10, null);
        assertEquals("DISABLED", NODE.get(ENABLE_KEY, ""));
        assertEquals("", outbox("sent.txt"));
    }

    @Test
    void idePluginModeSendsNothingUntilEnabledAndCommitsAnUntouchedTabAsOptOut() throws Exception {
        MainPanel.setHost("IDE", "2.0");
        start(ApplicationType.CUBEIDEPLUGIN);
        task(0, "A");
        task(10, null);
        // In plugin mode no enable key is created, so the state is ASK_ME_AGAIN and the flush
        // drops event A.
        assertEquals("", outbox("sent.txt"));
        // Committing a tab the user never touched stores DISABLED under the plugin's own key.
        preferencesTab().commitChanges().actionPerformed(null);
        assertEquals("DISABLED", NODE.get("isEnableSTM32CUBEMX_PLUGIN1.0.0", ""));
        // enable() writes under the key the plugin initialized, so B is sent, while A stays lost
        // from the earlier flush.
        AnalyticsAPI.enable();
        task(0, "B");
        task(10, null);
        assertEquals("STM32CUBEMX_PLUGIN 1.0.0 in IDE 2.0: events=[B] data={ExecutionMode=[Plugin], ReleaseNumber=[1.0.0-RC1]}\n",
                outbox("sent.txt"));
    }

    @Test
    void eventsAreFlushedAndAnEventRightAfterTwoQuickInputsIsDropped() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        task(0, "A");
        // The two inputs come 500 ms apart (10000 and 10500); the event right after them is not
        // recorded, but C, the one after that, is.
        task(99, inputAt(10000));
        task(99, inputAt(10500));
        task(0, "dropped");
        task(0, "C");
        task(10, null);
        assertEquals("STM32CUBEMX 1.0.0: events=[A, C] data={" + MANDATORY + "}\n", outbox("sent.txt"));
        // A flush moves saved.txt into sent.txt and deletes it, so saved.txt reads empty.
        assertEquals("", outbox("saved.txt"));
    }

    @Test
    void projectFilesAndProjectsAreTracked() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        task(1, project("P1"));
        // A missing project file adds no data.
        task(1, new File(dir.toFile(), "missing.ioc"));
        task(9, dir.resolve("P2").toString());
        // Task 3 only appends the pending record to saved.txt; nothing is sent.
        task(3, null);
        // The ID is a name-based UUID of the absolute path, "|" and the MCU, so recomputing it
        // here with MCU1 matches the plugin's. The date is today because host() cleared every
        // stored date.
        String projectId = AnalyticsAPI.getProjectID(dir.resolve("P2").toFile(), "MCU1");
        assertEquals("STM32CUBEMX 1.0.0: events=[] data={Mcu.Name=[P1], Mcu.Family=[FAM1], " + MANDATORY
                + ", projectID=[" + projectId + "], projectID_Date=[" + LocalDate.now() + "]}\n", outbox("saved.txt"));
    }

    @Test
    void valuesAndPropertiesAreRegisteredAndTask12FlushesAtOnce() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        task(4, new HashMap<>(Map.of("packs", List.of("P1", "P2"))));
        task(11, List.of("boards", List.of("B1")));
        // A list that is not a key and a values list is ignored.
        task(11, List.of("wrong size"));
        // Task 12 registers its pair and flushes at once, so no task 10 is needed before reading
        // sent.txt.
        task(12, List.of("DownloadPack", "PackX"));
        assertEquals("STM32CUBEMX 1.0.0: events=[] data={packs=[P1, P2], boards=[B1], DownloadPack=[PackX], "
                + MANDATORY + "}\n", outbox("sent.txt"));
    }

    @Test
    void lastActionBeforeExitRemovesEmptyKeys() {
        start(ApplicationType.STM32CUBEMX);
        // Right after start the temporary licence slot exists with an empty value; task 13 removes
        // it as an empty key and keeps the non-empty enable key.
        assertEquals("", NODE.get("PackLicenseTEMP", null));
        task(13, null);
        assertEquals(null, NODE.get("PackLicenseTEMP", null));
        assertEquals("ENABLED", NODE.get(ENABLE_KEY, null));
    }

    @Test
    void licensesWaitInTheTemporarySlotUntilPublished() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        // Once the state is DISABLED, publishLicense refuses, so L1 waits in PackLicenseTEMP with
        // a leading comma (",L1") and nothing is sent.
        NODE.put(ENABLE_KEY, "DISABLED");
        task(6, "L1");
        task(5, "S1");
        assertEquals(",L1", NODE.get("PackLicenseTEMP", ""));
        assertEquals("", outbox("sent.txt"));

        AnalyticsAPI.enable();
        // Once enabled, task 6 publishes L1, stores it as PackLicense and leaves the temporary
        // slot empty.
        task(6, "L1");
        assertEquals("license PackLicense=[L1] version=1.0.0-RC1\n", outbox("sent.txt"));
        assertEquals("L1", NODE.get("PackLicense", ""));
        assertEquals("", NODE.get("PackLicenseTEMP", null));
        task(7, "F1");
        task(7, "F2");
        // Task 7 values join with commas and no leading comma.
        assertEquals("F1,F2", NODE.get("STM32CubeFWLicense", ""));
        // Task 2 publishes the S1 given earlier to task 5.
        task(2, null);
        assertTrue(outbox("sent.txt").contains("license STM32CubeMXLicense=[S1] version=1.0.0-RC1"));
        assertEquals("S1", NODE.get("STM32CubeMXLicense", ""));
    }

    @Test
    void registerDataRules() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        // 85 values are held without sending; the 86th triggers a send whose list ends with V85
        // and V86.
        for (int i = 1; i <= 85; i++) {
            task(8, List.of("TutorialVideo_ID", "V" + i));
        }
        assertEquals("", outbox("sent.txt"));
        task(8, List.of("TutorialVideo_ID", "V86"));
        assertTrue(outbox("sent.txt").contains("V85, V86], " + MANDATORY + "}"));

        task(8, List.of("FromSelector", "startFromMCU"));
        task(3, null);
        task(3, null);
        task(8, List.of("FromSelector", "startFromExample"));
        task(9, "/projects/example.ioc");
        task(8, List.of("FromSelector", "startFromExample"));
        task(8, List.of("OpenExampleWith", "Cancel"));
        task(9, "/projects/other.ioc");
        task(3, null);
        task(9, "/projects/example.ioc");
        task(3, null);
        List<String> saved = Files.readAllLines(OUTBOX.resolve("saved.txt"));
        assertTrue(saved.get(0).contains("data={FromSelector=[startFromMCU, startFromMCU], Exec"));
        assertFalse(saved.get(1).contains("FromSelector"));
        assertTrue(saved.get(2).contains("data={FromSelector=[startFromExample, startFromExample], OpenExampleWith=[Cancel], Exec"));
        assertTrue(saved.get(3).contains("data={FromSelector=[startFromExample], Exec"));
    }

    @Test
    void externalToolClicksAreNamedEvents() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        task(14, List.of("STM32CubeIDE", "Info"));
        task(14, List.of("STM32PackCreator", "Execute"));
        task(14, List.of("STM32CubeMonitor", "Download"));
        task(14, List.of("STM32CubeIDE", "Execute"));
        // CubeIDE with Execute and an unknown tool both give empty event names, which show as ",
        // ]".
        task(14, List.of("Unknown", "Info"));
        task(10, null);
        assertTrue(outbox("sent.txt").contains("events=[ExtTools_CubeIDE_info, ExtTools_PackCreator_launch, "
                + "ExtTools_CubeMonitor_webpage, , ]"));
    }

    @Test
    void saveDataAtUserExitTracksTheProjectSavedDuringTheExit() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        task(0, "A");
        // After exit(), task 2 saves the pending record with mcu and series taken from MxSystem's
        // MCU1 and FAM1.
        plugin.exit();
        task(2, null);
        assertEquals("STM32CUBEMX 1.0.0: events=[A] data={mcu=[MCU1], series=[FAM1], " + MANDATORY + "}\n",
                outbox("saved.txt"));

        // A save fired after exit() still calls the Updater once, and the next task 2 records that
        // project's file keys and ID.
        MxSystem.getMxSystem().fireSaveProject(project("P1").getPath());
        awaitUpdaterCalls(1);
        assertEquals(1, updaterCalls.get());
        task(2, null);
        assertTrue(outbox("saved.txt").contains("data={Mcu.Name=[P1], Mcu.Family=[FAM1], " + MANDATORY + ", projectID="));
    }

    @Test
    void saveTracksTheProjectOnceInTwoSecondsAndCloseTracksItAgain() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        MxSystem.getMxSystem().fireSaveProject(project("P1").getPath());
        // Both saves call the Updater, but the second save comes within two seconds of the first,
        // so only P1 is tracked.
        MxSystem.getMxSystem().fireSaveProject(project("P2").getPath());
        await("saved.txt", "P1");
        awaitUpdaterCalls(2);
        assertEquals(2, updaterCalls.get());
        MxSystem.getMxSystem().fireCloseProject();
        MxSystem.getMxSystem().fireCloseProject();
        List<String> saved = Files.readAllLines(OUTBOX.resolve("saved.txt"));
        // The two closes add a single line, which tracks P1 again.
        assertEquals(2, saved.size());
        assertTrue(saved.get(1).contains("Mcu.Name=[P1]"));
    }

    @Test
    void saveIsNotTrackedWhenTheProxySettingFails() throws Exception {
        registerUpdater(9);
        start(ApplicationType.STM32CUBEMX);
        MxSystem.getMxSystem().fireSaveProject(project("P1").getPath());
        // Both registered Updaters add to the same counter, so the wait is for two calls in all;
        // no save may be recorded afterwards.
        awaitUpdaterCalls(2);
        assertEquals("", outbox("saved.txt"));
    }

    @Test
    void preferencesTabCommitsAndCancels() throws Exception {
        start(ApplicationType.STM32CUBEMX);
        UserPreferencesMenuTab tab = preferencesTab();
        JCheckBox box = checkbox(tab);
        assertEquals("General Settings", tab.getTitle());
        // The box starts checked because standalone start stored ENABLED.
        assertTrue(box.isSelected());

        box.setSelected(false);
        tab.commitChanges().actionPerformed(null);
        // The opt-out record, carrying no other data, must be sent while the state is still
        // ENABLED, because records are dropped once it is not.
        assertTrue(outbox("sent.txt").contains("data={User_Opt_Out=[true]}"));
        assertEquals("DISABLED", NODE.get(ENABLE_KEY, ""));

        box.setSelected(true);
        // Cancel puts the box back to the committed state, which is unchecked.
        tab.cancelChanges().actionPerformed(null);
        assertFalse(box.isSelected());

        box.setSelected(true);
        tab.commitChanges().actionPerformed(null);
        assertEquals("ENABLED", NODE.get(ENABLE_KEY, ""));
    }

    @Test
    void userAnalyticsCommand() {
        start(ApplicationType.STM32CUBEMX);
        JCheckBox box = checkbox(preferencesTab());
        // The plugin registers user_analytics with CommandLineManager, and runCommand returns what
        // the plugin's listener returns. The command stores the state and updates the checkbox.
        assertTrue(CommandLineManager.runCommand("user_analytics false"));
        assertEquals("DISABLED", NODE.get(ENABLE_KEY, ""));
        assertFalse(box.isSelected());
        // A value other than true or false is refused and the stored state is left unchanged.
        assertFalse(CommandLineManager.runCommand("user_analytics maybe"));
        assertEquals("DISABLED", NODE.get(ENABLE_KEY, ""));
        assertTrue(CommandLineManager.runCommand("user_analytics true"));
        assertEquals("ENABLED", NODE.get(ENABLE_KEY, ""));
        assertTrue(box.isSelected());
    }
}

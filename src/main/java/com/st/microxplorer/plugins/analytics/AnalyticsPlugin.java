/*
 * Feeds usage data to an analytics library on behalf of the host application. The constructor
 * decides from the application type and a skip variable whether anything is recorded; if so, it
 * sets up the library and a preferences node and subscribes to system property events. Work then
 * arrives two ways, as numbered tasks to getSpecificTask and as save or close project events to
 * propertyChange, and both end in calls that register files, events, data or licenses and then
 * track, save or flush them. Shared fields carry state between calls: the open project path, an
 * exit flag set by exit() and consumed by task 2, the timing of the last input event, and pending
 * project-origin values keyed by path. Updater negotiation runs on background threads that poll
 * another plugin before settings are refreshed.
 */
package com.st.microxplorer.plugins.analytics;

import com.lowagie.text.Document;
import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.analyticscore.ToolID;
import com.st.microxplorer.maingui.About;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.IPluginMenuBar;
import com.st.microxplorer.plugin.IPluginRibbonBar;
import com.st.microxplorer.plugin.IPluginToolBar;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.userpreference.UserPreferences;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JTabbedPane;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts only when isAllowed is true; otherwise every entry point just logs, and preferences stays
 * null, so each use of preferences sits behind an isAllowed check.
 */
public final class AnalyticsPlugin extends PluginView implements PropertyChangeListener {
    private static final Logger log = LogManager.getLogger(AnalyticsPlugin.class.getName());

    /**
     * Pause between lookups in getUpdaterPlugin, so waiting for that plugin can take up to
     * MAX_RETRY_COUNT times 3 s, about 90 s.
     */
    private static final int SLEEP_INTERVAL = 3000; // 3s (in milliseconds)
    /**
     * Pause after the updater reports status 2 (busy); 30 busy replies add about 18 s.
     */
    private static final int WAIT_WHEN_BUSY = 600; // 600ms (in milliseconds)
    //max number of retries with SLEEP_INTERVAL between each
    private static final int MAX_RETRY_COUNT = 30;

    private static final String DO_NOT_ASK_ME_AGAIN ="DO_NOT_ASK_ME_AGAIN";
    /**
     * Suffix that turns a license key into its pending slot, e.g. "PackLicense" becomes
     * "PackLicenseTEMP".
     */
    private static final String TEMPORARY_SLOT = "TEMP";
    /**
     * Used both as a user data name tested in userRegisterData and as the data name under which
     * the project origin is sent in trackAnalyticsData.
     */
    private static final String FROM_SELECTOR = "FromSelector";
    /**
     * Map key under which a project origin is parked before any project path exists;
     * trackAnalyticsData falls back to it and then blanks it.
     */
    private static final String NEW_PROJECT = "NEW_PROJECT";
    /**
     * Compared case-insensitively with executionMode to choose between the standalone and the
     * host-embedded paths.
     */
    private static final String STANDALONE = "Standalone";

    //various constants
    static final String STM32_CUBE_IDE = "STM32CubeIDE";
    /**
     * Tool names accepted by registerEventForExternaltools; any other name yields an empty event
     * name.
     */
    static final String STM32_CUBE_PROGRAMMER = "STM32CubeProgrammer";
    static final String STM32_CUBE_MONITOR = "STM32CubeMonitor";
    static final String STM32_CUBE_MONITOR_RF = "STM32CubeMonitor-RF";
    static final String STM32_CUBE_MONITOR_UCPD = "STM32CubeMonitor-UCPD";
    static final String STM32_CUBE_MONITOR_POWER = "STM32CubeMonitor-Power";
    static final String STM32_PACK_CREATOR = "STM32PackCreator";
    static final String E_DESIGN_SUITE = "eDesignSuite";
    static final String ALGO_BUILDER = "AlgoBuilder";
    static final String ST_MC_SUITE = "ST-MC-Suite";
    /**
     * Click kinds paired with a tool name in task 14; which kinds count depends on the tool.
     */
    static final String CLIC_INFO = "Info";
    static final String CLIC_DOWNLOAD = "Download";
    static final String CLIC_EXECUTE = "Execute";

    //members
    private boolean isAllowed = false;
    /**
     * Final yet assigned in both constructor branches: a node under the user root when allowed,
     * null otherwise.
     */
    private final Preferences preferences;
    //full tool version, sent with the licenses and the mandatory data
    private String toolVersionComplete;
    /**
     * Last InputEvent received through task 99, used to measure the gap to the next one.
     */
    private InputEvent event = null;
    /**
     * Gap in milliseconds between the last two input events; starts at 1000 so the first task 0
     * event passes the 900 ms filter.
     */
    private long difference = 1000;
    /**
     * Time of the last accepted save event; a rejected save leaves it unchanged, so the 2 s window
     * counts from the last accepted save.
     */
    private Date lastSave = null;
    /**
     * Events registered since the last save or track; save() only adds MCU details when this is
     * non-empty, and both save() and trackAnalyticsData() empty it.
     */
    private List<String> currentEvents = new ArrayList<>();
    /**
     * Set by exit(); while true, save events only record the path and task 2 does the project
     * tracking, then clears it.
     */
    private boolean userExitDetected = false;
    /**
     * Path of the open project file, or empty when none; many steps skip project work when it is
     * empty.
     */
    private String iocPath = "";
    /**
     * Stays empty for disallowed types, which never reach the code that reads it.
     */
    private String executionMode = "";
    /**
     * Project origin waiting for task 9 to supply a project path it can be filed under.
     */
    private String startFromSelectorToSend = "";
    /**
     * Project origin per project path, plus the NEW_PROJECT entry; path entries are only ever
     * added or overwritten.
     */
    private Map<String, String> mapForStartSelector = new HashMap<>();

    //CONSTRUCTOR
    public AnalyticsPlugin() {

        //just enable/disable UI if application type is allowed
        ToolID toolID = ToolID.OTHER_TOOL ;
        // applicationType is inherited from PluginView; only its two allowed values set a mode and
        // tool id, and every other value leaves isAllowed false.
        log.trace("CONSTRUCTOR: applicationType: " + applicationType);
        switch (applicationType) {
            case STM32CUBEMX:
                log.trace("The Analytics service is allowed in this mode: " + applicationType);
                isAllowed = true;
                executionMode = STANDALONE;
                toolID = ToolID.STM32CUBEMX;
                break;
            case CUBEIDEPLUGIN:
                log.trace("The Analytics service is now allowed in this mode: " + applicationType);
                isAllowed = true;
                executionMode = "Plugin";
                toolID = ToolID.STM32CUBEMX_PLUGIN;
                break;
            case ECLIPSEPLUGIN:
            case STANDALONEUPDATER:
            case STM8CUBEMX:
            case STANDALONEMCUFINDER:
                log.trace("The Analytics service is not allowed in this mode: " + applicationType);
                isAllowed = false;
                break;
            default:
                log.debug("Unexpected type discovered. The Analytics service is not allowed: " + applicationType);
                isAllowed = false;
        }

        //possibility to skip Analytics from variable, just in case.
        String skipAnalytics = System.getenv("MX_ANALYTICS_SKIP");
        // The environment variable wins; the system property is read only when the variable is
        // absent.
        if (skipAnalytics == null) {
            skipAnalytics = System.getProperty("MX_ANALYTICS_SKIP");
        }

        // Only "true" or "yes" in any letter case disable analytics; any other value, even "1",
        // leaves isAllowed as the switch set it.
        if (skipAnalytics != null) {
            if ("true".equalsIgnoreCase(skipAnalytics) || "yes".equalsIgnoreCase(skipAnalytics)) {
                log.trace("SKIP analytics variable set: analytics disabled");
                isAllowed = false;
            } else {
                log.trace("SKIP analytics variable not set: keep going");
            }
        } else {
            log.trace("SKIP analytics variable not set: keep going");
        }

        // All set-up below depends on isAllowed, including registration as a listener, so
        // disallowed modes never receive property events here.
        if (isAllowed) {
            //listen to the MxSystem events
            MxSystem.getMxSystem().addPropertyChangeListener(this);

            //get the iocSpec file
            File iocSpec = null;
            try {
                // A failed copy leaves iocSpec null, and that null is still handed to
                // AnalyticsAPI.initialize below.
                iocSpec = getIocSpecFile();
            } catch (IOException e) {
                log.error("IocSpec.xml not found " + e);
            }

            //extract tool version information
            String cubeVersion = MxSystem.getMxSystem().getMxCubeVersion();
            // cubeVersion goes to the library; the full version string is the one sent with
            // licenses and mandatory data.
            log.trace("cubeVersion: " + cubeVersion);
            log.trace("about version: " + About.getVersion());
            toolVersionComplete = About.getFullVersion();
            // Fallback keeps a usable value: version V with no full version becomes "V-UNDEFINED".
            if (toolVersionComplete == null || toolVersionComplete.isEmpty()) {
                toolVersionComplete = cubeVersion + "-UNDEFINED";
            }
            log.trace("cubeVersion (full one): " + toolVersionComplete);

            //extract useful booleans (and strings)

            boolean isReleaseVersion = (toolVersionComplete.contains("-RC") && !toolVersionComplete.contains("-SNAPSHOT"));

            // isReleaseVersion needs "-RC" present and "-SNAPSHOT" absent: "X-RC2" gives true,
            // "X-RC2-SNAPSHOT" false, a plain "X" false.
            log.trace("isReleaseVersion: " + isReleaseVersion);
            // Assigned before any preferences use; checkMainKeyCreation on the next step already
            // reads it.
            preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
            log.trace(preferences.absolutePath());

            //initiate analytics API using data
            if (executionMode.equalsIgnoreCase(STANDALONE)) {
                // Standalone only: the enable key is created before the library is initialized, so
                // the library finds it on its first read.
                checkMainKeyCreation(toolID, cubeVersion);
                AnalyticsAPI.initialize(toolID, cubeVersion,
                        isReleaseVersion,
                        iocSpec);
            } else {
                // When either host value is null the library is not initialized in this branch;
                // the nulls are only logged.
                String hostName = MainPanel.getHostName();
                String hostVersion = MainPanel.getHostVersion();
                if (hostName != null && hostVersion != null) {
                    log.debug(hostName);
                    log.debug(hostVersion);
                    AnalyticsAPI.initialize(toolID, cubeVersion,
                        isReleaseVersion,
                        hostName,
                        hostVersion, 
                        iocSpec );
                } else { //null(s) detected!
                    if (hostName == null) {
                        log.debug("Host name is null!");
                    }
                    if (hostVersion == null) {
                        log.debug("Host version is null!");
                    }
                }
            }

            //check server file in background and update the settings if necessary
            updateSettingsFromServerFile(executionMode.equalsIgnoreCase(STANDALONE));

            //check already accepted licenses
            String swLicenses = preferences.get("STM32CubeMXLicense", "");
            // Read only to be logged; the stored values are comma-joined license names built by
            // storeLicensesInPreferences.
            log.info("Accepted Software Licenses: " + swLicenses);
            String packLicenses = preferences.get("PackLicense", "");
            log.info("Accepted CMSIS Pack Licenses: " + packLicenses);
            String fwLicenses = preferences.get("STM32CubeFWLicense", "");
            log.info("Accepted Firmware Licenses: " + fwLicenses);

            //reset preferences keys used dynamically for temporary storage (beware CLEAN KEYS method)
            preferences.put("PackLicenseTEMP", "");
            // Only the pack and firmware pending slots are emptied here; the software-license
            // pending slot is kept so task 2 can publish what it holds.
            preferences.put("STM32CubeFWLicenseTEMP", "");

        } else {
            preferences = null;
        }

    }

    /**
     * Builds the key as "isEnable" + the enum constant name + the version, so each tool and
     * version has its own key; an existing non-empty value is never overwritten.
     */
    private void checkMainKeyCreation(ToolID toolID, String toolVersion) {
        String enableKey = "isEnable" + toolID.name() + toolVersion;
        log.trace("ENABLE KEY: " + enableKey);
        String isEnabled = preferences.get(enableKey, "");
        log.trace("ENABLE KEY VALUE: " + isEnabled);

        if ( isEnabled.isEmpty() ) {
            log.trace( "key not existing, creating it and setting to enabled." );
            preferences.put( enableKey, "ENABLED" );
        } else {
            log.trace( "already existing, nothing to do." );
        }
    }
    
    /*
    * handleLicense(String  licenseKey,  String  taskParameter)
    * licenseKey is the key name in preferences for the license type in case of acceptance in the intro form
    * taskParameter is the accepted license to append to the temporary slot of that key
    */
    private void handleLicense(String licenseKey, String taskParameter) {

        log.trace(Preferences.MAX_KEY_LENGTH + " " + Preferences.MAX_VALUE_LENGTH);
        // For licenseKey "PackLicense" the pending slot is "PackLicenseTEMP".
        String temporaryLocationKey = licenseKey + TEMPORARY_SLOT;
        //1. store this in preferences as this STM32CubeMXLicenseTEMP
        log.trace(temporaryLocationKey);

        // Appends with a leading comma: empty slot plus "A" gives ",A", then plus "B" gives
        // ",A,B"; the empty first piece is dropped when parsing.
        String toWrite = preferences.get(temporaryLocationKey, "") + "," + taskParameter;
        log.trace(toWrite);

        try {
            // Preferences.put throws on null or overlong key or value and on a removed node; the
            // catches below log and drop the license without rethrowing.
            preferences.put(temporaryLocationKey, toWrite);

            //parse the temporary slot into a list of distinct licenses
            List<String> licenses = parseSerializedLicense(temporaryLocationKey);
            // Returns the whole pending slot, not just the new license, so earlier unpublished
            // licenses are sent again with it.
            log.debug(licenses);

            //send what is here using AnalyticsAPI.publishLicense(licenseKey, listOfActiveLicenses, packVersion)
            trackLicenses(licenseKey, temporaryLocationKey, licenses);

        } catch (NullPointerException npe) {
            log.error("key or value is null.");

        } catch (IllegalArgumentException iae) {
            log.error("key.length() exceeds MAX_KEY_LENGTH" +
                    " or value.length exceeds MAX_VALUE_LENGTH.");

        } catch (IllegalStateException ise) {
            log.error("this node (or an ancestor) has been removed" +
                    " with the removeNode() method.");
        }

    }

    /**
     * Returns an empty list when the key is missing; the order of the result is that of a HashSet,
     * not the order of acceptance.
     */
    private List<String> parseSerializedLicense(String temporaryLocationKey) {
        String licenseString = preferences.get(temporaryLocationKey, null);

        if (licenseString == null) {
            return new ArrayList<>();
        }
        String[] parsed = licenseString.split(",");
        Set<String> result = new HashSet<>(); //hashset to avoid repetition
        for (String license : parsed) {
            if (!("".equals(license))) {
                result.add(license);
            }
        }
        // Example: ",A,B,A" splits into "", "A", "B", "A" and yields A and B once each.
        return new ArrayList<>(result);
    }

    /**
     * Publishes only when the library state is ENABLED; when tracking is off the licenses stay in
     * the pending slot and are not moved.
     */
    private void trackLicenses(String analyticsKey, String temporaryLocationKey, List<String> licenses) {

        // An empty list returns before the state check, so nothing is published and the pending
        // slot is untouched.
        if (licenses.isEmpty()) {
            return;
        }
        log.debug(analyticsKey + " not empty: pushing to analytics");

        //check if tag to publish
        if (AnalyticsAPI.getActivationState().equals(AnalyticsState.ENABLED)) {
            boolean isSuccess = AnalyticsAPI.publishLicense(analyticsKey, licenses, toolVersionComplete);
            log.debug(analyticsKey + " pushed with result: " + isSuccess);
            // Only a successful publish moves licenses to the main key; on failure they stay
            // pending for the next attempt.
            if (isSuccess) {
                storeLicensesInPreferences(analyticsKey, temporaryLocationKey, licenses);
            }
        } else {
            log.info("Accepted License(s) without tracking enabled: " + licenses);
        }
    }

    private void storeLicensesInPreferences(String analyticsKey, String temporaryLocationKey, List<String> licenses) {
        log.info("Accepted License(s): " + licenses);
        //stack the licenses from the temporary to the main slot and replace (delete) in the temporary!
        for (String toStore : licenses) {
            // Re-read on every pass, so licenses added earlier in this loop count as already
            // stored.
            String alreadyStored = preferences.get(analyticsKey, "");
            log.trace("Size of current storage for: " + analyticsKey + " ==> " + alreadyStored.length());
            // Plain substring test on the comma-joined string, so "A" counts as stored when the
            // main key holds "AB".
            if (alreadyStored.contains(toStore)) {
                log.trace(toStore + " already stored in the preferences!");
                continue;
            }
            String toWrite = alreadyStored + "," + toStore;
            // A first write onto an empty key would start with a comma; stripping it turns ",A"
            // into "A".
            if (toWrite.startsWith(",")) {
                toWrite = toWrite.substring(1);
            }
            preferences.put(analyticsKey, toWrite);
        }
        //stack is done, clean the temporary slot
        preferences.put(temporaryLocationKey, "");
    }


    /**
     * getSpecificTask dispatches the analytics tasks by id
     *
     * @return null
     */
    @Override
    public Object getSpecificTask(int taskId, Object taskParameter) {
        // Every path returns null; disallowed modes only log the id and parameter.
        if (isAllowed) {
            switch (taskId) {
                case 0: //taskParameter is a String containing one event
                    // Drops an event that came less than 901 ms after the previous input event:
                    // with input events at 5000 and 5400 ms the gap is 400, the next event is
                    // dropped and the gap reset to 1000 so the one after passes.
                    if (difference > 900) {
                        //handling events from Main UI
                        String localEvent = String.valueOf(taskParameter);
                        AnalyticsAPI.registerEvent(localEvent);
                        currentEvents.add(localEvent);
                        log.debug(localEvent);
                    } else {
                        log.debug(taskParameter + " KO");
                        difference = 1000;
                    }
                    break;
                case 1: // taskParameter is a file
                    AnalyticsAPI.registerFile((File) taskParameter);

                    break;
                case 2: // Data
                    // Runs on user exit: pending software licenses are published first, then
                    // either the open project or the non-project data is sent.
                    log.trace("SAVE DATA received (sent by FileManagerView, on a user exit)");
                    //track software licenses
                    String locationKey = "STM32CubeMXLicense" + TEMPORARY_SLOT;
                    // Only the software-license slot is flushed here; pack and firmware pending
                    // slots are not.
                    List<String> licenses = parseSerializedLicense(locationKey);
                    trackLicenses("STM32CubeMXLicense", locationKey, licenses);

                    //then handle saveProject event and other data at exit:
                    if (userExitDetected && !iocPath.isEmpty()) {
                        // Needs both the exit flag from exit() and a path recorded by a save
                        // event; then the project file is registered, tracked, and both values
                        // reset.
                        log.trace("Need to save the project data as well!");
                        addDataFromIocfile();
                        trackAnalyticsData();
                        iocPath = "";
                        userExitDetected = false;
                    } else {
                        log.trace("Just need to save the non-project data!");
                        save();
                    }
                    break;
                case 3:
                    // Tracks with whatever iocPath holds; an empty path still reaches
                    // trackAnalyticsData.
                    trackAnalyticsData();
                    break;
                case 4: // HashMap<String, List<String>>
                    @SuppressWarnings("unchecked")
                    HashMap<String, List<String>> map = (HashMap<String, List<String>>) taskParameter;
                    log.debug(map);
                    // Each key is sent with its whole list through addAll; an empty map sends
                    // nothing.
                    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                        String type = entry.getKey();
                        List<String> collection = entry.getValue();
                        AnalyticsAPI.addAll(type, collection);
                    }
                    break;

                case 5: // String (license)
                    // Tasks 5, 6 and 7 differ only in the preferences key the license is filed
                    // under.
                    handleLicense("STM32CubeMXLicense", (String) taskParameter);
                    break;
                case 6: // String (license)
                    handleLicense("PackLicense", (String) taskParameter);
                    break;
                case 7: // String (license)
                    handleLicense("STM32CubeFWLicense", (String) taskParameter);
                    break;

                case 8: // List<String> size = 2 : first element is the key, second is the value
                    // Acts only on a list of exactly two strings (name, value); other sizes are
                    // ignored, and a wrong type is caught and logged at debug level.
                    try {
                        @SuppressWarnings("unchecked")
                        List<String> params = (List<String>) taskParameter;
                        if (!params.isEmpty()) {
                            if (params.size() == 2) {
                                String varName = params.get(0);
                                String value = params.get(1);
                                log.trace("REGISTER DATA: " + varName + " " + value);
                                userRegisterData(varName, value);
                            }
                        }
                    } catch( Exception e ) {
                        log.debug( "Exception while executing the register data case: " + e.getMessage() );
                    }
                    break;

                case 9: // String (project path)
                    // Overwrites any earlier path; from here close and save events act on this
                    // project.
                    iocPath = (String) taskParameter;
                    log.debug(iocPath);
                    File project = new File(iocPath);
                    AnalyticsAPI.registerProject(project);
                    //added for "startFromXXX" keywords (on-the-fly data sending)
                    if (!startFromSelectorToSend.isEmpty()) {
                        // Moves the pending origin into the map under this path and clears it, so
                        // a later project is not tagged with the same origin.
                        log.trace(startFromSelectorToSend + " :: " + iocPath);
                        mapForStartSelector.put(iocPath, startFromSelectorToSend);
                        log.trace("We have stored the FromSelector value in the map");
                        startFromSelectorToSend = "";
                        log.trace("Reset the value just stored");
                    }
                    break;

                case 10:
                    // Adds execution mode and release number, then flushes.
                    flushData();
                    break;

                case 11:
                    // Expects [name, List of values]; other sizes are ignored and cast failures
                    // are caught and logged.
                    try {
                        @SuppressWarnings("unchecked")
                        List<Object> list = (List<Object>) taskParameter;
                        if (!list.isEmpty()) {
                            if (list.size() == 2) {
                                String propName = (String) list.get(0);
                                @SuppressWarnings("unchecked")
                                List<String> values = (List<String>) list.get(1);
                                log.debug("REGISTER_PROP: " + propName + " " + values);
                                AnalyticsAPI.registerProp(propName, values);
                            }
                        }
                    }catch ( Exception e){
                        log.debug( "Exception while executing the register prop case: " +e.getMessage());
                    }
                    break;

                case 12:
                    @SuppressWarnings("unchecked")
                    List<String> list = (List<String>) taskParameter;
                    // Unlike tasks 8 and 11, a wrong parameter type here is not caught and
                    // propagates to the caller.
                    log.debug(list);
                    if (!list.isEmpty()) {
                        if (list.size() == 2) {
                            String downloadKind = list.get(0);
                            String packName = list.get(1);
                            log.trace(packName + " " + downloadKind);

                            // The first element is the data name and the second the value, and the
                            // data is flushed at once rather than waiting for a save or track.
                            AnalyticsAPI.registerData(downloadKind, packName);
                            flushData();
                        }
                    }
                    break;

                case 13:
                    log.trace("LAST ACTION BEFORE EXIT");
                    // Exceptions from the library clean-up are caught so exit can continue.
                    cleanTemporaryKeysInPreferences();
                    break;
                case 14:
                    @SuppressWarnings("unchecked")
                    List<String> list2 = (List<String>) taskParameter;
                    log.debug(list2);
                    if (!list2.isEmpty()) {
                        if (list2.size() == 2) {
                            String toolName = list2.get(0);
                            String clicKind = list2.get(1);
                            log.trace(toolName + " " + clicKind);
                            // An unknown pair yields an empty string, and that empty name is still
                            // registered on the next line.
                            String eventToRegister = registerEventForExternaltools(toolName, clicKind);
                            log.debug(eventToRegister);
                            AnalyticsAPI.registerEvent(eventToRegister);
                        }
                    }
                    break;
                case 99: //handling precise event, here it is InputEvent
                    // Only records timing: the gap to the previous event, or 1000 for the first
                    // one, feeds the task 0 filter.
                    InputEvent inputEvent = (InputEvent) taskParameter;
                    log.debug(inputEvent.getWhen());
                    if (event != null) {
                        difference = inputEvent.getWhen() - event.getWhen();
                    } else {
                        difference = 1000;
                    }
                    event = inputEvent;
                    break;

                default:
                    break;
            }
        } else { //debug prints for the other (standalone request)
            log.trace("Id: " + taskId + " taskParameter: " + taskParameter);
        }
        return null;
    }

    /**
     * Maps a tool and click kind to an event name; each tool accepts Info plus one of Download or
     * Execute, so STM32_PACK_CREATOR with CLIC_DOWNLOAD returns "".
     */
    private String registerEventForExternaltools(String toolName, String clicKind) {
        String result = "";
        // A switch on a String throws NullPointerException for a null tool name; a null click kind
        // just matches no branch.
        switch (toolName) {
            case STM32_CUBE_IDE:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_CubeIDE_info";
                } else if (CLIC_DOWNLOAD.equals(clicKind)) {
                    result = "ExtTools_CubeIDE_webpage";
                }
                break;
            case STM32_PACK_CREATOR:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_PackCreator_info";
                } else if (CLIC_EXECUTE.equals(clicKind)) {
                    result = "ExtTools_PackCreator_launch";
                }
                break;
            case STM32_CUBE_MONITOR:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_CubeMonitor_info";
                } else if (CLIC_DOWNLOAD.equals(clicKind)) {
                    result = "ExtTools_CubeMonitor_webpage";
                }
                break;
            case STM32_CUBE_MONITOR_POWER:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_CubeMonitorPower_info";
                } else if (CLIC_DOWNLOAD.equals(clicKind)) {
                    result = "ExtTools_CubeMonitorPower_webpage";
                }
                break;
            case STM32_CUBE_MONITOR_RF:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_CubeMonitorRF_info";
                } else if (CLIC_DOWNLOAD.equals(clicKind)) {
                    result = "ExtTools_CubeMonitorRF_webpage";
                }
                break;
            case STM32_CUBE_PROGRAMMER:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_CubeProgrammer_info";
                } else if (CLIC_DOWNLOAD.equals(clicKind)) {
                    result = "ExtTools_CubeProgrammer_webpage";
                }
                break;
            case STM32_CUBE_MONITOR_UCPD:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_CubeMonitorUCPD_info";
                } else if (CLIC_DOWNLOAD.equals(clicKind)) {
                    result = "ExtTools_CubeMonitorUCPD_webpage";
                }
                break;
            case E_DESIGN_SUITE:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_eDesignSuite_info";
                } else if (CLIC_EXECUTE.equals(clicKind)) {
                    result = "ExtTools_eDesignSuite_launch";
                }
                break;
            case ST_MC_SUITE:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_STMCSuite_info";
                } else if (CLIC_EXECUTE.equals(clicKind)) {
                    result = "ExtTools_STMCSuite_launch";
                }
                break;
            case ALGO_BUILDER:
                if (CLIC_INFO.equals(clicKind)) {
                    result = "ExtTools_AlgoBuilder_info";
                } else if (CLIC_DOWNLOAD.equals(clicKind)) {
                    result = "ExtTools_AlgoBuilder_webpage";
                }
                break;
            default:
                log.trace("TOOLNAME UNKNOWN!!!! " + toolName);
        }
        return result;
    }

    /**
     * Runs as the last exit step; the library call is expected to clear its own temporary
     * preference keys.
     */
    private void cleanTemporaryKeysInPreferences() {
        try {
            AnalyticsAPI.cleanPreferences();
        } catch (Exception e) {
            log.trace("Unexpected error: " + e.getMessage());
        }
    }

    private void flushData() {
        // Mandatory data is added before every flush so each batch carries mode and release
        // number.
        addMandatoryData();
        //track data
        AnalyticsAPI.flushAnalyticsData();
    }

    /**
     * This method register data coming from user action
     *
     * @param varName
     * @param value
     */
    private void userRegisterData(String varName, String value) {
        // Every pair is registered first; the checks below only add side effects for three data
        // names.
        AnalyticsAPI.registerData(varName, value);
        if ("TutorialVideo_ID".equals(varName)) {
            // Size of the registered list for this name; past 85 entries the data is sent early
            // instead of waiting for exit.
            int length = AnalyticsAPI.getPropSize(varName);
            log.trace(length);
            //left value (int) is just an arbitrary maximum threshold value
            if (length > 85) {
                // With no project open, non-project data is saved; otherwise the project file is
                // registered and tracked, and a flush follows either way.
                if (iocPath.isEmpty()) { //if project not open, we send it now (else it will be sent in trackAnalyticsData)
                    log.trace("no project");
                    save();
                } else {
                    log.trace("project opened");
                    addDataFromIocfile();
                    trackAnalyticsData();
                }
                flushData();
            }

        }

        // Any value containing "start", in any case, is kept as pending origin until task 9 gives
        // it a project path.
        if (FROM_SELECTOR.equals(varName) && value.toLowerCase().contains("start")) {
            //This is the case where we expect a project opening in a OpenExample selector tab
            //Hence we set the value which depicts the origin of the project
            //So now we will wait for the ioc values from the other condition and register it
            //(use iocPath as key, and value will be the variable above) => embed it in a MAP
            //then later on go fetch them, with taking iocPath again as key
            startFromSelectorToSend = value;
            log.trace("START VALUE SET (to be sent after load project): " + startFromSelectorToSend);
            // Exact, case-sensitive match: these two values also go under NEW_PROJECT, since no
            // project path exists yet for them.
            switch (value) {
                case "startFromMCU":
                case "startFromBoard":
                    mapForStartSelector.put(NEW_PROJECT, startFromSelectorToSend);
                    break;
                default:
                    break;
            }
        }

        //Handle the case of an user who wants to open a Cube Example then cancel this operation
        //We want to reset the start value accordingly
        if ("OpenExampleWith".equals(varName) && value.toLowerCase().contains("cancel")) {
            // A value containing "cancel" drops the pending origin; the NEW_PROJECT entry set
            // earlier is not touched here.
            startFromSelectorToSend = "";
            log.trace("START VALUE RESET (project not loaded)");
        }

    }

    /**
     * Handles the save and close project events sent by the Mcu or MxSystem.
     *
     * @param evt      information
     */

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only events whose source is an Mcu or MxSystem are handled; other sources are ignored.
        if (isAllowed) {
            if (evt.getSource() instanceof Mcu || evt.getSource() instanceof MxSystem) {
                if (evt.getPropertyName().equals("EventMxSystemSaveProject")) {
                    // During exit only the path is kept, for task 2 to use; a non-String new value
                    // gives an empty path.
                    if (userExitDetected) {
                        log.trace("EVENT_MXSYSTEM_SAVE_PROJECT received but action to be handled by the SAVE DATA (user exit on-going)!");
                        try {
                            iocPath = (String) evt.getNewValue();
                            log.debug(iocPath);
                        } catch (ClassCastException e) {
                            iocPath = "";
                        }
                        return;
                    }
                    log.trace("EVENT_MXSYSTEM_SAVE_PROJECT received");
                    
                    //check if not attempting a second save
                    boolean canPublish = true;
                    // Debounce: saves at t and t+1500 ms reject the second; one at t+2100 ms is
                    // accepted and becomes the new lastSave.
                    Date newSave = new Date();
                    if (lastSave == null) {
                        lastSave = newSave;
                    } else if ((newSave.getTime() - lastSave.getTime()) < 2000) {
                        log.trace("Last save occurred too recently, this one rejected!");
                        log.trace("lastSave: " + lastSave.toString());
                        log.trace("newSave: " + newSave.toString());
                        canPublish = false;
                    } else {
                        lastSave = newSave;
                    }
                    
                    if (canPublish) {
                        // The cast is not guarded here, unlike the exit branch above.
                        iocPath = (String) evt.getNewValue();
                        //Check if proxy setting available when a project is created or loaded.
                        updateSettingsThenPublishData(executionMode.equalsIgnoreCase(STANDALONE));
                    }

                }
                // Checked after the save branch; with no known path a close event does nothing.
                // After tracking, the path is cleared so later steps skip project work.
                if (evt.getPropertyName().equals("EventMxSystemCloseProject") && !iocPath.isEmpty()) {
                    log.trace("EVENT_MXSYSTEM_CLOSE_PROJECT received");
                    log.trace("project name: " + iocPath);
                    addDataFromIocfile();
                    trackAnalyticsData();
                    iocPath = "";
                }
            }
        } else {
            log.trace("nothing handled in this mode (not allowed)");
        }
    }


    /**
     * update the settings if not already done
     *
     * @param standAlone
     */

    private void updateSettingsFromServerFile(boolean standAlone) {
        //Create the runnable of your intermediate task.
        Runnable runnable = new Runnable() {

            // Runs on its own thread so the constructor does not block on updater polling.
            @Override
            public void run() {
                // Embedded mode skips the updater plugin and asks the library to check directly.
                if (!standAlone) {
                    AnalyticsAPI.checkAnalyticsUpdater();
                } else {
                    //standAlone mode check for the updater
                    PluginView updaterPlugin = getUpdaterPlugin("updateSettingsFromServerFile");
                    // getUpdaterPlugin may already have waited about 90 s before returning null.
                    if (updaterPlugin == null) {
                        log.debug("Couldn't get the updater plugin");
                        return;
                    }
                    int retryCount = 0;
                    // The loop ends only by return or by using all 30 attempts.
                    while (retryCount < MAX_RETRY_COUNT) {
                        // Task 28 must return an int; the cast unboxes the Object result.
                        int retStatus = (int) updaterPlugin.getSpecificTask(28, null);
                        switch (retStatus) {

                            case 2: //Updater busy
                                log.debug("Updater is busy, retry again in a moment " + retryCount);
                                try {
                                    Thread.sleep(WAIT_WHEN_BUSY);
                                } catch (InterruptedException e) {
                                    log.debug("Exception: " + e.getMessage());
                                }
                                //recall the function (first task)
                                retryCount++;
                                // This break only leaves the switch, so the loop polls task 28
                                // again.
                                break;

                            // Status 9 stops polling and the library check is skipped.
                            case 9: //Apply Proxy: Error occurred proxy setting failed.
                                log.error("Error occurred proxy setting failed.");
                                return;

                            // Status 10 is the only path that reaches the library check.
                            case 10: //Apply Proxy: Proxy Setting successfully applied
                                log.debug("Proxy Setting successfully applied");
                                AnalyticsAPI.checkAnalyticsUpdater();
                                return;

                            default:
                                log.error("Apply proxy Unexpected result (" + retStatus + ")");
                                // Unknown statuses count as an attempt but retry at once, without
                                // the busy pause.
                                retryCount++;
                        }

                    }
                    // The loop exits normally only at the limit, so this logs whenever all
                    // attempts ran out.
                    if (retryCount == MAX_RETRY_COUNT) {
                        log.debug("MAX_RETRY_COUNT reached!!!");
                    }

                }
            }


        };

        // Starts the intermediate task that you need to do.
        new Thread(runnable).start();

    }

    /**
     * Same polling as updateSettingsFromServerFile, but the project is registered and tracked
     * after the check, so data leaves only once settings are updated.
     */
    private void updateSettingsThenPublishData(boolean standAlone) {
        //Create the runnable of your intermediate task.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The tracking steps read iocPath when this thread reaches them, not a value
                // captured at the save event.
                if (!standAlone) {
                    AnalyticsAPI.checkAnalyticsUpdater();
                    addDataFromIocfile();
                    trackAnalyticsData();
                } else {
                    //standAlone mode check for the updater
                    PluginView updaterPlugin = getUpdaterPlugin("updateSettingsThenPublishData");
                    // When the updater plugin is missing, the saved project is not tracked by this
                    // thread.
                    if (updaterPlugin == null) {
                        log.debug("Couldn't get the updater plugin");
                        return;
                    }
                    int retryCount = 0;
                    while (retryCount < MAX_RETRY_COUNT) {
                        // On status 9 or after the retry limit the project data is not tracked
                        // here.
                        int retStatus = (int) updaterPlugin.getSpecificTask(28, null);
                        switch (retStatus) {

                            case 2: //Updater busy
                                log.debug("Updater is busy, retry again in a moment " + retryCount);
                                try {
                                    Thread.sleep(WAIT_WHEN_BUSY);
                                } catch (InterruptedException e) {
                                    log.debug("Exception: " + e.getMessage());
                                }
                                //recall the function (first task)
                                retryCount++;
                                break;

                            case 9: //Apply Proxy: Error occurred proxy setting failed.
                                log.error("Error occurred proxy setting failed.");
                                return;

                            case 10: //Apply Proxy: Proxy Setting successfully applied
                                log.debug("Proxy Setting successfully applied");
                                AnalyticsAPI.checkAnalyticsUpdater();
                                // Tracking follows the library check so the data goes out with
                                // current settings.
                                addDataFromIocfile();
                                trackAnalyticsData();
                                return;

                            default:
                                log.error("Apply proxy Unexpected result (" + retStatus + ")");
                                retryCount++;
                        }

                    }
                    if (retryCount == MAX_RETRY_COUNT) {
                        log.debug("MAX_RETRY_COUNT reached!!!");
                    }

                }
            }


        };

        // Starts the intermediate task that you need to do.
        new Thread(runnable).start();

    }


    /**
     * Returns the plugin as soon as it is registered, or null after 30 lookups 3 s apart; the
     * caller name only appears in the log.
     */
    private PluginView getUpdaterPlugin(String caller) {
		log.debug(caller + " calling getUpdaterPlugin");
        int retryCount = 0;
        //We wait for the updater plugin
        while (retryCount < MAX_RETRY_COUNT) {
            PluginView updaterPlugin = PluginManage.getPlugin("Updater");
            if (updaterPlugin != null) {
                return updaterPlugin;
            } else {
                log.debug("Updater plugin not ready yet waiting... " + retryCount);
                try {
                    // An interrupted sleep is ignored and the loop simply goes on to the next
                    // lookup.
                    Thread.sleep(SLEEP_INTERVAL);
                } catch (InterruptedException ex) {
                    // empty
                }
            }
            retryCount++;
            // The limit is logged inside the loop on the last pass, just before the loop ends and
            // null is returned.
            if (retryCount == MAX_RETRY_COUNT) {
                log.debug("MAX_RETRY_COUNT reached!!!");
            }
        }
        return null;
    }

    /**
     * Copies the bundled resource to a temporary file because the library is given a File.
     */
    private File getIocSpecFile() throws IOException {
        //copy the bundled iocSpec.xml resource into a temporary file
        final InputStream iocSpecStream = AnalyticsPlugin.class.getClassLoader().getResourceAsStream("iocSpec.xml");
        File iocSpec = File.createTempFile("iocSpec", ".xml");
        // Marked for deletion at JVM exit, so each run leaves no copy behind.
        iocSpec.deleteOnExit();

        // Both streams are closed when the copy ends, including when it throws; the IOException
        // propagates to the constructor.
        try (iocSpecStream; FileOutputStream out = new FileOutputStream(iocSpec);) {
            IOUtils.copy(iocSpecStream, out);
        }

        return iocSpec;
    }

    @Override
    public Component getUI() {
        // The plugin has no visible component.
        return null;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void resize() {
    }

    @Override
    public int generatePdfReport(Document document, int chapterNb) {
        // No chapter is added, so the chapter number passed in is handed back unchanged.
        return chapterNb;
    }

    @Override
    public boolean generateTextReport(PrintWriter out) {
        // Writes nothing to the text report yet reports success.
        return true;
    }

    @Override
    public void skipToError(String error) {
    }

    @Override
    public void addToToolBar(IPluginToolBar toolbar) {
    }

    @Override
    public void addToMenuBar(IPluginMenuBar menu) {
    }

    @Override
    public void addToOutputTab(JTabbedPane outputTab) {
    }

    @Override
    public String getName() {
        return "AnalyticsPlugin";
    }

    @Override
    public void addToUserPreferences(UserPreferences userPreferences) {
        // The preferences page is offered only where analytics can run.
        if (isAllowed) {
            userPreferences.addToUserPreferencesView(new AnalyticsUserPreferences());
        } else {
            log.trace("user preferences not added (not allowed in this mode");
        }
    }

    @Override
    public void exit() {
        log.trace("Calling exit() in the plugin");
        // Only sets the flag; the project data is sent later when task 2 arrives.
        if (isAllowed) {
            //the data is saved later, on the SAVE DATA task
            userExitDetected = true;
        } else {
            log.trace("Simple exit (nothing saved)");
        }
    }


    @Override
    public void addToRibbonBar(IPluginRibbonBar ribbon) {
    }

    @Override
    public void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl, String newProjectButtonLbl, String newConfigurationButtonLbl) {
    }


    @Override
    public String getPathName() {
        return "";
    }

    @Override
    public String getViewName() {
        return "Updater";
    }

    /**
     * Registers the file at the current iocPath; with an empty path this is a File for "".
     */
    private void addDataFromIocfile() {
        log.trace("Add data from: " + iocPath);
        File toolValuesFile = new File(iocPath);
        AnalyticsAPI.registerFile(toolValuesFile);
    }

    /**
     * Sends one project batch: origin, mandatory data, project id and id date, then tracks and
     * empties the event list.
     */
    private void trackAnalyticsData() {
        log.trace("trackAnalyticsData");
        // Looked up by exact path, so the origin must have been filed by task 9 under the same
        // string.
        String valueFromSelector = getStartValueForPath(iocPath);
        if (!valueFromSelector.isEmpty()) { //From a given DB project, source is available
            log.trace(valueFromSelector);
            AnalyticsAPI.registerData(FROM_SELECTOR, valueFromSelector);
        } else {
            // Fallback for projects created from an MCU or board choice; the entry is blanked
            // after use so the origin is sent at most once.
            valueFromSelector = getStartValueForPath(NEW_PROJECT);
            if (!valueFromSelector.isEmpty()) { //After creation project, source is available
                log.trace(valueFromSelector);
                AnalyticsAPI.registerData(FROM_SELECTOR, valueFromSelector);
                mapForStartSelector.put(NEW_PROJECT, ""); //reset the value in the map for NEW PROJECT.
            }
        }
        // Mandatory data is added here too, so project batches carry mode and release number like
        // flushed ones.
        addMandatoryData();
        //track projectId information of the current project
        File project = new File(iocPath);
        // Both project values come from the project file and the current MCU name, so an MCU must
        // be loaded when this runs.
        String projectId = AnalyticsAPI.getProjectID(project, MxSystem.getMxMcu().getName());
        AnalyticsAPI.registerData(MxConstants.MX_PROJECT_ID, projectId);

        String projectIdDate = AnalyticsAPI.getProjectIdDate(project, MxSystem.getMxMcu().getName());
        AnalyticsAPI.registerData(MxConstants.MX_PROJECT_ID_DATE, projectIdDate);

        //track data
        AnalyticsAPI.trackAnalyticsData();
        // Clearing here keeps the next save() from sending MCU details for events already tracked.
        currentEvents.clear(); //after tracking, we can clean the list to avoid duplicates
    }

    private void addMandatoryData() {
        AnalyticsAPI.registerData(MxConstants.MX_EXECUTION_MODE, executionMode);
        AnalyticsAPI.registerData("ReleaseNumber", toolVersionComplete);
    }

    /**
     * Sends non-project data: MCU name and series only when events were recorded, mandatory data
     * always, then asks the library to save.
     */
    private void save() {
        log.trace("save");
        log.trace(MxSystem.getMxMcu().getName() + " " + MxSystem.getMxMcu().getFamily());
        // Reads the current MCU before the empty check, so an MCU is needed even when no events
        // were recorded.
        if (currentEvents.isEmpty()) {
            log.trace("nothing to save, events are empty");
        } else {
            log.trace("CURRENT EVENTS: " + currentEvents);
            AnalyticsAPI.registerData("mcu", MxSystem.getMxMcu().getName());
            AnalyticsAPI.registerData("series", MxSystem.getMxMcu().getFamily());
        }

        addMandatoryData();

        //call save information
        AnalyticsAPI.save();

        //clean the current events
        currentEvents.clear();
    }


    /**
     * The parameter shadows the field; returns the value for the exact key or "" when absent,
     * never null unless null was stored.
     */
    private String getStartValueForPath(String iocPath) {
        log.trace("-----------------------------------------------------------------------");
        for (Map.Entry<String, String> entry : mapForStartSelector.entrySet()) {
            log.trace(entry.getKey() + " --- " + entry.getValue());
            if (entry.getKey().equals(iocPath)) {
                return entry.getValue();
            }
        }
        return "";
    }


    /**
     * Only logs a message; it creates no plugin and calls no analytics code.
     */
    public static void main(String... args) {
        log.info("Welcome here!!! Have a nice and pleasant stay in our java code...");
    }
}

package com.st.library.analyticscore;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Small working replacement of the vendor's analytics library, written from the plug-in's calls.
 * Events and data are collected into one pending record. The analytics server is a local folder,
 * named by the system property analytics.outbox: save() and trackAnalyticsData() add the pending
 * record as a line to saved.txt there, flushAnalyticsData() moves saved.txt to sent.txt, and
 * publishLicense() writes to sent.txt. Nothing is kept or sent unless the state is ENABLED.
 */
public final class AnalyticsAPI {

    private static final Logger log = LogManager.getLogger(AnalyticsAPI.class.getName());
    private static final Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");

    /**
     * The preferences key holding the activation state; null before initialize.
     */
    private static String enableKey;
    private static String tool;
    private static final Set<String> iocSpecKeys = new LinkedHashSet<>();
    private static final List<String> events = new ArrayList<>();
    private static final Map<String, List<String>> data = new LinkedHashMap<>();

    private AnalyticsAPI() {
    }

    public static synchronized void initialize(ToolID toolID, String version, boolean isRelease, File iocSpec) {
        initialize(toolID, version, isRelease, null, null, iocSpec);
    }

    public static synchronized void initialize(ToolID toolID, String version, boolean isRelease,
            String hostName, String hostVersion, File iocSpec) {
        enableKey = "isEnable" + toolID.name() + version;
        tool = toolID.name() + " " + version + (hostName == null ? "" : " in " + hostName + " " + hostVersion);
        iocSpecKeys.clear();
        try {
            NodeList keys = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(iocSpec)
                    .getElementsByTagName("key");
            for (int i = 0; i < keys.getLength(); i++) {
                iocSpecKeys.add(keys.item(i).getTextContent().trim());
            }
        } catch (IOException | ParserConfigurationException | SAXException | IllegalArgumentException e) {
            log.error("iocSpec not read: " + e);
        }
    }

    public static synchronized AnalyticsState getActivationState() {
        String value = enableKey == null ? "" : preferences.get(enableKey, "");
        switch (value) {
            case "ENABLED":
                return AnalyticsState.ENABLED;
            case "DISABLED":
                return AnalyticsState.DISABLED;
            default:
                return AnalyticsState.ASK_ME_AGAIN;
        }
    }

    public static synchronized void enable() {
        setActivationState(AnalyticsState.ENABLED);
    }

    public static synchronized void disable() {
        setActivationState(AnalyticsState.DISABLED);
    }

    private static void setActivationState(AnalyticsState state) {
        if (enableKey != null) {
            preferences.put(enableKey, state.name());
        }
    }

    public static synchronized void registerEvent(String event) {
        events.add(event);
    }

    public static synchronized void registerData(String key, String value) {
        data.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public static synchronized void registerProp(String key, List<String> values) {
        addAll(key, values);
    }

    public static synchronized void addAll(String key, Collection<String> values) {
        data.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
    }

    public static synchronized int getPropSize(String key) {
        return data.getOrDefault(key, List.of()).size();
    }

    /**
     * Registers, under its key, the value of each key of the project file that iocSpec lists.
     */
    public static synchronized void registerFile(File file) {
        Properties values = load(file);
        for (String key : iocSpecKeys) {
            String value = values.getProperty(key);
            if (value != null) {
                registerData(key, value);
            }
        }
    }

    public static String getProjectID(File file, String mcu) {
        return UUID.nameUUIDFromBytes((file.getAbsolutePath() + "|" + mcu).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static synchronized void registerProject(File file) {
        getProjectIdDate(file, "");
    }

    /**
     * The date the project was first seen, recorded now when it was not yet. It is kept under the
     * file alone, since registerProject knows no MCU.
     */
    public static synchronized String getProjectIdDate(File file, String mcu) {
        String key = "date" + getProjectID(file, "");
        String date = preferences.get(key, "");
        if (date.isEmpty()) {
            date = LocalDate.now().toString();
            preferences.put(key, date);
        }
        return date;
    }

    public static synchronized void save() {
        keep(false);
    }

    public static synchronized void trackAnalyticsData() {
        keep(false);
    }

    public static synchronized void flushAnalyticsData() {
        keep(true);
    }

    public static synchronized boolean publishLicense(String key, List<String> licenses, String version) {
        if (getActivationState() != AnalyticsState.ENABLED) {
            return false;
        }
        try {
            append("sent.txt", List.of("license " + key + "=" + licenses + " version=" + version));
            return true;
        } catch (IOException e) {
            log.error("license not sent: " + e);
            return false;
        }
    }

    /**
     * Stores in the preferences each entry of the server's settings file, when there is one.
     */
    public static synchronized void checkAnalyticsUpdater() {
        try {
            File settings = outbox().resolve("settings.properties").toFile();
            if (settings.exists()) {
                load(settings).forEach((name, value) -> preferences.put((String) name, (String) value));
            }
        } catch (IOException e) {
            log.error("settings not read: " + e);
        }
    }

    public static synchronized void cleanPreferences() throws BackingStoreException {
        for (String key : preferences.keys()) {
            if (preferences.get(key, "").isEmpty()) {
                preferences.remove(key);
            }
        }
    }

    /**
     * Takes the pending record; it is added to saved.txt when ENABLED, then saved.txt is moved to
     * sent.txt when asked to send.
     */
    private static void keep(boolean send) {
        String record = tool + ": events=" + events + " data=" + data;
        events.clear();
        data.clear();
        if (getActivationState() != AnalyticsState.ENABLED) {
            log.debug("analytics not enabled, record dropped: " + record);
            return;
        }
        try {
            append("saved.txt", List.of(record));
            if (send) {
                Path saved = outbox().resolve("saved.txt");
                append("sent.txt", Files.readAllLines(saved));
                Files.delete(saved);
            }
        } catch (IOException e) {
            log.error("analytics data not written: " + e);
        }
    }

    private static Path outbox() throws IOException {
        String folder = System.getProperty("analytics.outbox", System.getProperty("java.io.tmpdir") + "/analytics-outbox");
        return Files.createDirectories(Paths.get(folder));
    }

    private static void append(String file, List<String> lines) throws IOException {
        Files.write(outbox().resolve(file), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Properties load(File file) {
        Properties values = new Properties();
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            values.load(in);
        } catch (IOException e) {
            log.warn("file not read: " + e);
        }
        return values;
    }
}

package com.st.microxplorer.plugins.analytics;

/**
 * Defines constants that are specific to MX Analytics
 */
public final class MxConstants {

    /**
     * IOC CubeMX version key
     */
    static final String IOC_CUBEMX_VERSION = "IOC CubeMX version";
    /**
     * execution Mode key
     */
    static final String MX_EXECUTION_MODE = "ExecutionMode";
    /**
     * project Id
     */
    static final String MX_PROJECT_ID = "projectID";
    /**
     * project id Date
     */
    static final String MX_PROJECT_ID_DATE = "projectID_Date";
    /**
     * User opt out
     */
    static final String USER_OPT_OUT = "User_Opt_Out";

    /**
     * Throwing here also blocks instantiation through reflection, not just from outside the class.
     */
    private MxConstants() {
        // Utility class with all constants defined as static.
        // The constructor is here to avoid instantiation.
        throw new AssertionError();
    }
}

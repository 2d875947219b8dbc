package com.st.library.analyticscore;

/**
 * Part of the small replacement of the vendor's analytics library: whether analytics is on.
 */
public enum AnalyticsState {
    ENABLED, DISABLED, ASK_ME_AGAIN
}

package com.st.library.analyticscore;

/**
 * Part of the small replacement of the vendor's analytics library: the library's view of its
 * activation state.
 */
public class AnalyticsContext {

    public AnalyticsState getActivationState() {
        return AnalyticsAPI.getActivationState();
    }
}

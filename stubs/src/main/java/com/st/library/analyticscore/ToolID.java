package com.st.library.analyticscore;

/**
 * Part of the small replacement of the vendor's analytics library: the tool that reports.
 */
public enum ToolID {
    STM32CUBEMX, STM32CUBEMX_PLUGIN, OTHER_TOOL
}

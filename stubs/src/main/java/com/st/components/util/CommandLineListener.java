package com.st.components.util;

/**
 * Stand-in for the host's listener of a typed command.
 */
public interface CommandLineListener {

    boolean onCommandEntered(String[] args);
}

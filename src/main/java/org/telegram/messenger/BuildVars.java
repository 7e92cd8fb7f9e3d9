package org.telegram.messenger;

/**
 * Build flags. DEBUG_VERSION turns on debug logging and the short version check interval.
 */
public class BuildVars {
    public static boolean DEBUG_VERSION = false;
}

package com.dramevex.EZTVCommunicator.enums;

/**
 * Security clearance of a channel, as the server names it.
 */
public enum EZTVSecurityClearance {
    UNKNOWN;

    /**
     * Case-insensitive match on the server's clearance text; any other text gives UNKNOWN.
     */
    public static EZTVSecurityClearance fromTypeString(String type) {
        for (EZTVSecurityClearance clearance : values()) {
            if (clearance.name().equalsIgnoreCase(type)) {
                return clearance;
            }
        }
        return UNKNOWN;
    }
}

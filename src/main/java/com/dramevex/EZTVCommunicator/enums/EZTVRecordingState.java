package com.dramevex.EZTVCommunicator.enums;

/**
 * State of a recording, or of a channel's recording, as the server names it.
 */
public enum EZTVRecordingState {
    RUNNING,
    DONE,
    UNKNOWN;

    /**
     * Case-insensitive match on the server's state text; any other text gives UNKNOWN.
     */
    public static EZTVRecordingState fromTypeString(String type) {
        for (EZTVRecordingState state : values()) {
            if (state.name().equalsIgnoreCase(type)) {
                return state;
            }
        }
        return UNKNOWN;
    }
}

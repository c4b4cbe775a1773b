package com.dramevex.EZTVCommunicator.enums;

/**
 * How the client signs in to the server: with user name and password (AD) or with a token from
 * the Okta sign-in (OKTA). The preferences store toString() and read it back through toEnum.
 */
public enum AUTH_TYPE {
    AD,
    OKTA;

    /**
     * Inverse of toString(). A value that names no type gives AD, the default mode.
     */
    public static AUTH_TYPE toEnum(String value) {
        for (AUTH_TYPE type : values()) {
            if (type.toString().equals(value)) {
                return type;
            }
        }
        return AD;
    }
}

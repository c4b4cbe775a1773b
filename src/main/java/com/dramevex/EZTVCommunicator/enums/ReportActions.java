package com.dramevex.EZTVCommunicator.enums;

/**
 * What a client report activity tells the server; Gson writes the constant's name.
 */
public enum ReportActions {
    Login,
    Logout,
    Play,
    Stop
}

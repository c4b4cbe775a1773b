package com.dramevex.EZTVCommunicator.enums;

/**
 * Kind of source a client report activity or usage is about; Gson writes the constant's name.
 */
public enum ReportAssetTypes {
    Login,
    Channel,
    VOD,
    Recording,
    RecordingSegment
}

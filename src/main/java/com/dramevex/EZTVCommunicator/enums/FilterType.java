package com.dramevex.EZTVCommunicator.enums;

/**
 * Keys of the server's list filter ("key::value|key::value"); toString() is the key.
 */
public enum FilterType {
    ownerUserId,
    isPVR,
    isDone
}

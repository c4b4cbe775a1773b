/*
 * Exposes a listener IP and port through getters only; unless assigned, the port reads -1 and the
 * IP reads null.
 */
package com.dramevex.EZTVCommunicator;

public class EZTVSettings
{
    private String ePListenerIP;
    private int ePListenerPort = -1;

    public String getePListenerIP()
    {
        return ePListenerIP;
    }

    public int getePListenerPort()
    {
        return ePListenerPort;
    }
}

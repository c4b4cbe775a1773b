/*
 * Server response carrying a list of system info entries, stored as given and returned by
 * getSystemInfos; the base class keeps the download id and error.
 */
package com.dramevex.EZTVCommunicator;

import java.util.ArrayList;

public class EZTVServerSystemInfosResponse extends EZTVServerResponse
{
    private ArrayList<EZTVSystemInfos> mSystemInfosList;

    public EZTVServerSystemInfosResponse(String downloadId, ArrayList<EZTVSystemInfos> systemInfosList, EZTVErrorException error)
    {
        super(downloadId, systemInfosList,error);
        mSystemInfosList = systemInfosList;
    }

    public ArrayList<EZTVSystemInfos> getSystemInfos()
    {
        return mSystemInfosList;
    }
}

/*
 * Response to a server settings request: the settings go to the EZTVServerResponse constructor
 * along with the download id and error, and are also kept here typed for getEztvSettings().
 */
package com.dramevex.EZTVCommunicator.util;

import com.dramevex.EZTVCommunicator.EZTVErrorException;
import com.dramevex.EZTVCommunicator.EZTVServerResponse;
import com.dramevex.EZTVCommunicator.EZTVSettings;

public class EZTVServerSettingsResponse extends EZTVServerResponse
{
    private EZTVSettings mEztvSettings;

    public EZTVServerSettingsResponse(String downloadId, EZTVSettings eztvSettings, EZTVErrorException error)
    {
        super(downloadId, eztvSettings, error);
        mEztvSettings = eztvSettings;
    }

    public EZTVSettings getEztvSettings()
    {
        return mEztvSettings;
    }
}

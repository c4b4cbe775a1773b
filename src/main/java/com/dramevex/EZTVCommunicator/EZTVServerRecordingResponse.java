/*
 * Server response carrying a list of recordings. The list goes to the base constructor and is also
 * kept here with its type, so getRecordings returns it without a cast.
 */
package com.dramevex.EZTVCommunicator;

import java.util.ArrayList;

public class EZTVServerRecordingResponse extends EZTVServerResponse
{
    private ArrayList<EZTVRecording> mServerObject;

    public EZTVServerRecordingResponse(String downloadId, ArrayList<EZTVRecording> serverObject, EZTVErrorException error)
    {
        super(downloadId, serverObject,error);
        mServerObject = serverObject;
    }


    public ArrayList<EZTVRecording> getRecordings()
    {
        return mServerObject;
    }

}

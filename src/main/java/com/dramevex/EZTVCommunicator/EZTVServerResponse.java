/*
 * Base for server responses, keeping the download id and any error that subclasses pass up. The
 * server object argument is not stored here; each subclass keeps its own typed reference.
 */
package com.dramevex.EZTVCommunicator;

public abstract class EZTVServerResponse
{
    public static final String SERVER_VERSION = "8.0";
    public static final String TAG = EZTVServerResponse.class.getSimpleName();
    private String mDownloadId;
    private EZTVErrorException mEZTVErrorException;

    public EZTVServerResponse(String downloadId, Object serverObject, EZTVErrorException error)
    {
        mEZTVErrorException = error;
        mDownloadId = downloadId;
    }

    public String getDownloadId()
    {
        return mDownloadId;
    }

    public EZTVErrorException getEZTVErrorException()
    {
        return mEZTVErrorException;
    }

    public String getServerVersion()
    {
        return SERVER_VERSION;
    }

}

package com.dramevex.EZTVCommunicator;

import java.util.ArrayList;

public class EZTVServerChannelsResponse extends EZTVServerResponse {
    
    private ArrayList<EZTVChannel> mServerObject;
    
    public EZTVServerChannelsResponse(String url, ArrayList<EZTVChannel> serverObject, EZTVErrorException exception) {
		super(url, serverObject, exception);
		mServerObject = serverObject;
	}
	
    /**
     * This method will return the list of parsed channels from the Response.<br/>
     * @return The list of Channels.
     */
    public ArrayList<EZTVChannel> getChannels() {
        return mServerObject;
    }
}

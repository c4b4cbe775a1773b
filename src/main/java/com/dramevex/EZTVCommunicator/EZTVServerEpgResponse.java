package com.dramevex.EZTVCommunicator;

import java.util.ArrayList;

public class EZTVServerEpgResponse extends EZTVServerResponse {
	private ArrayList<EZTVEPGProgram> mEpgProgramList;

    public EZTVServerEpgResponse(String requestUrl, ArrayList<EZTVEPGProgram> epgProgramList,
	                             com.dramevex.EZTVCommunicator.EZTVErrorException e) {
		super(requestUrl, epgProgramList, e);
        mEpgProgramList = epgProgramList;
	}
	
    /**
     * This method will return the list of parsed EPG Entries from the Response.<br/>
     * @return The list of EPG Entries.
     */
    public ArrayList<EZTVEPGProgram> getEpgEntries(){
        return mEpgProgramList;
    }
}

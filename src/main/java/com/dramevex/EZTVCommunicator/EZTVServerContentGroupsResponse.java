package com.dramevex.EZTVCommunicator;

import java.util.List;

public class EZTVServerContentGroupsResponse extends EZTVServerResponse {
    private List<EZTVContentGroup> mServerObject;
		
		public EZTVServerContentGroupsResponse(String url, List<EZTVContentGroup> serverObject, EZTVErrorException exception) {
			super(url, serverObject, exception);
			mServerObject = serverObject;
		}
		
        /**
         * This method will return the list of parsed Content Groups from the Response.<br/>
         * @return The list of Content Groups.
         */
        public List<EZTVContentGroup> getContentGroups() {
            return mServerObject;
        }
        
}

package com.dramevex.EZTVCommunicator;

import java.util.ArrayList;

public class EZTVServerAssetResponse extends EZTVServerResponse {
    private ArrayList<EZTVVODAsset> mServerObject;
		
		public EZTVServerAssetResponse(String url, ArrayList<EZTVVODAsset> serverObject, EZTVErrorException exception) {
			super(url, serverObject, exception);
			mServerObject = serverObject;
		}
		
        /**
         * This method will return the list of parsed Asset from the Response.<br/>
         * @return The list of VOD Assets.
         */
        public ArrayList<EZTVVODAsset> getAssets() {
            return mServerObject;
        }
        
}

package com.dramevex.EZTVCommunicator;

import java.util.ArrayList;

public class EZTVServerCategoriesResponse extends EZTVServerResponse {
    private ArrayList<String> mServerObject;
		
		public EZTVServerCategoriesResponse(String url, ArrayList<String> serverObject, EZTVErrorException exception) {
			super(url, serverObject, exception);
			mServerObject = serverObject;
		}
		
        /**
         * This method will return the list of parsed Categories from the Response.<br/>
         * @return The list of Categories.
         */
        public ArrayList<String> getCategories() {
            return mServerObject;
        }
        
}

package com.dramevex.EZTVCommunicator;

/**
 * This class represents an api login response.
 * 
 */
public class EZTVServerLoginResponse extends EZTVServerResponse {
    
   /**
    * An instance of the EZTVServerLoginToken object.
    */
    private EZTVServerLoginToken token;

    /**
     * Only constructor for this class, all values within this class should be set by the provided arguments.
     * 
     * @param url URL of the request.
     * @param token EZTVServerLoginToken object
     * @param error Error object
     */
	public EZTVServerLoginResponse(String url, EZTVServerLoginToken token, EZTVErrorException error) {
		super(url, token, error);
		this.token = token;
	}

	/** 
	 * getToken() returns an instance of the EZTVServerLoginToken object.
	 * 
	 * @return EZTVServerLoginToken object
	 */
	public EZTVServerLoginToken getToken() {
		return token;
	}
}

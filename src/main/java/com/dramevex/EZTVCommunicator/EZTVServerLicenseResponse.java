package com.dramevex.EZTVCommunicator;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class EZTVServerLicenseResponse extends EZTVServerResponse {
    private ArrayList<EZTVLicense> mLicenseList;

    public EZTVServerLicenseResponse(String requestUrl, ArrayList<EZTVLicense> licenseList,
                                     com.dramevex.EZTVCommunicator.EZTVErrorException e) {
        super(requestUrl, licenseList, e);
        mLicenseList = licenseList;
    }

    /**
     * This method will return the list of parsed Licenses from the Response.<br/>
     * @return The list of Licenses.
     */
    public ArrayList<EZTVLicense> getLicenses() {
        return mLicenseList;
    }
}

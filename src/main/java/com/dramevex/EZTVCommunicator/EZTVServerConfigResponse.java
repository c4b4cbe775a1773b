package com.dramevex.EZTVCommunicator;

import java.util.ArrayList;

public class EZTVServerConfigResponse extends EZTVServerResponse {
    private ArrayList<EZTVConfig> mConfigList;

    public EZTVServerConfigResponse(String url, ArrayList<EZTVConfig> configList, EZTVErrorException exception) {
        super(url, configList, exception);
        mConfigList = configList;
    }

    /**
     * This method will return the list of parsed Configs from the Response.<br/>
     * @return
     */
    public ArrayList<EZTVConfig> getConfig() {
        return mConfigList;
    }
}

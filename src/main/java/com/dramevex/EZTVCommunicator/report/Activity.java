package com.dramevex.EZTVCommunicator.report;

import com.dramevex.EZTVCommunicator.enums.ReportActions;
import com.dramevex.EZTVCommunicator.enums.ReportAssetTypes;

import java.util.Date;

/**
 * One action of the user (login, play, ...) at a point in time, part of an EZTVReport.
 */
public class Activity {
    private Date date;
    private ReportActions action;
    private ReportAssetTypes assetType;
    private String assetName;

    /**
     * An activity happening now.
     */
    public Activity(ReportActions action, ReportAssetTypes assetType, String assetName) {
        this(new Date(), action, assetType, assetName);
    }

    public Activity(Date date, ReportActions action, ReportAssetTypes assetType, String assetName) {
        this.date = date;
        this.action = action;
        this.assetType = assetType;
        this.assetName = assetName;
    }
}

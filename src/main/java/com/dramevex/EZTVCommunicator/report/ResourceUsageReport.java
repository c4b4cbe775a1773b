package com.dramevex.EZTVCommunicator.report;

import com.dramevex.EZTVCommunicator.enums.ReportAssetTypes;

/**
 * How many minutes a source was used, part of an EZTVReport.
 */
public class ResourceUsageReport {
    private int sourceId;
    private ReportAssetTypes assetType;
    private long minutes;

    public ResourceUsageReport(int sourceId, ReportAssetTypes assetType, long minutes) {
        this.sourceId = sourceId;
        this.assetType = assetType;
        this.minutes = minutes;
    }
}

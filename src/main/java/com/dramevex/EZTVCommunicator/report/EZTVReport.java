package com.dramevex.EZTVCommunicator.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Client report of one user, the body of POST /eztv/api/clientreports (serialised by Gson).
 */
public class EZTVReport {
    private int userId;
    private List<Activity> activities = new ArrayList<Activity>();
    private List<ResourceUsageReport> resourceUsages = new ArrayList<ResourceUsageReport>();

    public EZTVReport(int userId) {
        this.userId = userId;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void addResourceUsage(ResourceUsageReport resourceUsage) {
        resourceUsages.add(resourceUsage);
    }
}

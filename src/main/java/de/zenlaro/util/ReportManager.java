package de.zenlaro.util;

import com.dramevex.EZTVCommunicator.report.EZTVReport;

import de.zenlaro.exservercommunicator.ExServerManager;

/**
 * Hands out usage reports for the user logged in to the current server and sends the filled ones
 * to that server.
 */
public class ReportManager {

	private final ExServerManager mExServerManager;

	public ReportManager(ExServerManager exServerManager) {
		mExServerManager = exServerManager;
	}

	/**
	 * @return an empty report for the current user id (-1 while no one is logged in)
	 */
	public EZTVReport getEZTVReport() {
		return new EZTVReport(mExServerManager.getUserId());
	}

	/**
	 * Sends the report in the background; without a server it is dropped.
	 */
	public void addReport(EZTVReport report) {
		mExServerManager.sendEZTVReport(report);
	}
}

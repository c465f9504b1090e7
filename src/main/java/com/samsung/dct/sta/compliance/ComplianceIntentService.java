/*
 * Accepts only intents whose report type is "compliance" and hands them to the base reporting
 * service. It builds the report as JSON from ComplianceReport and writes it to a numbered file,
 * keeping the counter in preferences. After each dump it starts analytics reporting, but only when
 * session records are non-zero.
 */
package com.samsung.dct.sta.compliance;

import android.content.Intent;

import com.samsung.dct.sta.analytics.AnalyticsIntentService;
import com.samsung.dct.sta.model.ComplianceReport;
import com.samsung.dct.sta.reporting.ReportingIntentService;
import com.samsung.dct.sta.utils.FileUtils;
import com.samsung.dct.sta.utils.Log;
import com.samsung.dct.sta.utils.ReportingUtils;

public class ComplianceIntentService extends ReportingIntentService {

	private static final String LOG_TAG = "ReportingIntentService";
	public ComplianceIntentService() {
		super("ComplianceIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(LOG_TAG, "Compliance - Intent received");
		String reportType = intent.getStringExtra("extra_report_type");
		// Calling equals on the constant also rejects a missing extra (null) without throwing.
		if (!"compliance".equals(reportType)) {
			Log.e(LOG_TAG, "Invalid report type");
		} else {
			super.onHandleIntent(intent);
		}
	}

	/* COMPLIANCE MANIPULATION */
 	public  void dumpComplianceReport(String rawLog, String reportingLocation){
 		// A negative stored count restarts numbering at 1; otherwise it is incremented, so a
 		// stored 3 yields compliance4.txt.
 		int compliance_report_count = FileUtils.getIntFromPrefs(this, "compliance_report_count");
 		if (compliance_report_count < 0){
 			compliance_report_count = 1;
 		} else{
 			compliance_report_count = compliance_report_count + 1;
 		}

 		// The counter is saved before the location check, so numbers advance even when nothing is
 		// written.
 		FileUtils.putIntInPrefs(this, "compliance_report_count", compliance_report_count);

		if (reportingLocation != null){
			String filename = "compliance" + compliance_report_count + ".txt";
			ReportingIntentService.WriteReportIntoFileTask writeReportTask = new ReportingIntentService.WriteReportIntoFileTask();

			// The task receives its arguments in the order report text, file name, location.
			writeReportTask.execute(new String[]{rawLog, filename, reportingLocation});
		}
	}

	@Override
	public String getRawReport(int sessionID) {
		ComplianceReport complianceReport = ComplianceReport.build(this, mLocation);
		String compliance_json = complianceReport.toJSONString();
		Log.d(LOG_TAG, "compliance report : " + compliance_json);
		return compliance_json;
	}

	@Override
	public void dumpReport(final String rawLog, final String reportingLocation, final int sessionID) {
		dumpComplianceReport(rawLog, reportingLocation);
		// Analytics reporting starts only when the session record count is non-zero.
		if (ReportingUtils.getSessionRecords(this) != 0) {
			AnalyticsIntentService.startAnalyticsReporting(this);
		}
	}


}

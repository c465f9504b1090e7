/*
 * Holds a compliance report: a compliant flag, retail app info and the detailed ComplianceInfo,
 * each set by a plain setter.
 */
package com.samsung.dct.sta.reporting.model;

/**
 * Class for creating the compliance report
 * 
 *
 */
public class ComplianceReportInfo extends ReportInfo {
	
	boolean compliant;	
	RetailAppInfo appInfo;
	ComplianceInfo complianceInfo;
	
	public void build() {
		// Passes the report type name "compliance" to ReportInfo.build.
		super.build("compliance");
	}
	
	public boolean getCompliant() {
		return this.compliant;
	}
	
	public void setCompliant(boolean isCompliant) {
		this.compliant = isCompliant;
	}
	
	public RetailAppInfo getRetailAppInfo() {
		return this.appInfo;
	}
	
	public void setRetailAppInfo(RetailAppInfo retailInfo) {
		this.appInfo = retailInfo;
	}	
		
	public ComplianceInfo getComplianceInfo() {
    	return this.complianceInfo;
    }
    
    public void setComplianceInfo(ComplianceInfo complianceInfo) { 
    	this.complianceInfo = complianceInfo;
    }
}

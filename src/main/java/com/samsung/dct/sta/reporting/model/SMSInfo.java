package com.samsung.dct.sta.reporting.model;

/**
 * Count of messages sent and received.
 */
public class SMSInfo {
	int sent;
	int received;
}

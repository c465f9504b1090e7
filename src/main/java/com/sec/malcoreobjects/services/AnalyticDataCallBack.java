package com.sec.malcoreobjects.services;

public interface AnalyticDataCallBack {
	void onDataAvailable(String handle, String data);
}

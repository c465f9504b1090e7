package com.sec.malcoreobjects.services;

import com.sec.malcoreobjects.cbo.CallBackObject;

public interface AnalyticStatusCallBack {
	void onStatusUpdate(String handle, CallBackObject cbo);
}

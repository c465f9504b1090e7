package com.sec.malcoreobjects.services;

import com.sec.malcoreobjects.cbo.CallBackObject;

public interface AnalyticErrorCallBack {
	void onError(String handle, CallBackObject cbo);
}

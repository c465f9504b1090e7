package com.samsung.dct.sta.reporting.model;

import android.location.Location;

/**
 * Where the device was when the report was built.
 */
public class Position {
	double latitude;
	double longitude;
	float accuracy;
	long time;

	public Position(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		time = location.getTime();
	}
}

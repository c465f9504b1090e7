package com.sec.malcoreobjects;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * One analytics profile: {"profile":{"name":..,"schedule":{..},"data_points":[..]}}.
 */
public class MALProfile {

	public Profile profile;

	public static class Profile {
		public String name;
		public Schedule schedule;
		/** Each data point is a name, or an object with a "name". */
		public List<JsonElement> data_points;
	}

	public static class Schedule {
		public String startTime;
		public String endTime;
		/** seconds */
		public int reportingInterval;
	}
}

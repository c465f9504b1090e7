package com.sec.malcoreobjects;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A MAL configuration: the profiles of {"malConfig":[{"profile":{...}}, ...]}.
 */
public class MALConfiguration {

	public List<MALProfile> malConfig = new ArrayList<MALProfile>();

	/**
	 * Reads a configuration from its JSON form; null for empty input.
	 */
	public static MALConfiguration init(Reader reader) {
		return new Gson().fromJson(reader, MALConfiguration.class);
	}

	public int getProfileCount() {
		return (malConfig == null) ? 0 : malConfig.size();
	}

	public MALProfile getProfile(int index) {
		return malConfig.get(index);
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}

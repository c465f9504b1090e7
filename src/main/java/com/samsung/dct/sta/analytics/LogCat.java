package com.samsung.dct.sta.analytics;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A class used to generate logcat commands
 */
public class LogCat {

	/**
	 *  List of log tags to filter logcat output
	 */
	private final ArrayList<String> tagList;

	/**
	 * Builder class for generation of the command to execute logcat
	 */
	public static class builder {

		/**
		 *  List of log tags collected by the builder
		 */
		private final ArrayList<String> tagList;

		/**
		 * Builder constructor
		 */
		public builder() {
			tagList = new ArrayList<String>();
		}

		/**
		 * Adds log tags to the list of log tags to filter logcat output
		 * @param tag log tag to add
		 */
		public builder addTag(String tag) {
			tagList.add(tag);
			return this;
		}

		/**
		 * Generates new instance of the LogCat class
		 */
		public LogCat build() {
			return new LogCat(this);
		}

	}

	/**
	 * Private constructor for the LogCat class
	 * @param builder Builder class for generation of the command to execute logcat
	 */
	private LogCat(builder builder) {
		// The builder's list is shared rather than copied, so tags added to the builder after
		// build() still appear in command().
		tagList = builder.tagList;
	}

	/**
	 * Generation of the command to execute logcat
	 */
	public String command() {
		// -b selects the events, main and system buffers, and -s silences every tag by default.
		// Only the appended tags print, so an empty tag list prints nothing.
		String outputString = "logcat -b events -b main -b system -s";
		Iterator<String> itr = tagList.iterator();
		while (itr.hasNext()) {
			String tag = itr.next();
			// Tags are joined by single spaces without quoting; tags "A" and "B:D" give "... -s A
			// B:D".
			outputString += " " + tag;
		}
		return outputString;
	}

}

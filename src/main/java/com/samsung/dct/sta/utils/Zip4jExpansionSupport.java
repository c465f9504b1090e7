package com.samsung.dct.sta.utils;

import java.io.IOException;

public class Zip4jExpansionSupport {
	/**
	 * Opens the first file of the list as the main expansion file and adds
	 * the following files as patches. A file that cannot be opened drops the
	 * resource collected so far.
	 */
	public static Zip4jResourceFile getResourceZipFile(String[] fileList)
			throws IOException {

		Zip4jResourceFile resource = null;

		for (String item : fileList) {
			if (resource == null) {
				resource = new Zip4jResourceFile(item);
				if (!resource.getFileStatus()) {
					resource = null;
				}
			} else {
				boolean result = resource.addPatchFile(item);
				if (!result)
					resource = null;
			}
		}

		return resource;
	}
}

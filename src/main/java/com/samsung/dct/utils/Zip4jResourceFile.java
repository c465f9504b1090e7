/*
 * Adds carrier-aware filtering to a zip resource file: carrier-specific directory rules select
 * entries of the inherited patch map, and with no rules every entry is returned.
 */
package com.samsung.dct.utils;

import com.samsung.dct.sta.model.config.CarrierSepcific;
import com.samsung.dct.sta.model.config.ContentsDir;
import com.samsung.dct.sta.model.config.ContentsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Zip4jResourceFile extends com.samsung.dct.sta.utils.Zip4jResourceFile {
	public Zip4jResourceFile(String apkPath) {
		super(apkPath);
	}
	
	public List<String> getCarrierSpecificEntries(CarrierSepcific carrierSpecificInfo) {
		List<String> entries;
		if (carrierSpecificInfo != null) {
			// find the obb entries that apply to this carrier
			List<ContentsDir> dirs = carrierSpecificInfo.getDirs();
			Map<String, ContentsDir> optionalDirs = new LinkedHashMap<String, ContentsDir>();
			for (ContentsDir dir: dirs) {
				if (!"Apps".equalsIgnoreCase(dir.getType())) {
					// Names are lowercased so matching ignores case; a later directory with the
					// same name replaces an earlier one.
					optionalDirs.put(dir.getName().toLowerCase(), dir);
				}
			}

			entries = new ArrayList<String>();
			for (String key: patchMap.keySet()) {
				String lowerKey = key.toLowerCase();
				// top-level entries and app content are always included
				if (lowerKey.lastIndexOf(File.separator) <= 0 || lowerKey.contains("appcontent")) {
					entries.add(key);
					continue;
				}
				boolean isMatched = false;
				boolean isExculde = false;
				for (String dirName: optionalDirs.keySet()) {
					// The separator is appended so "video" matches "video/x.mp4" but not
					// "videos/x.mp4".
					if (!lowerKey.startsWith(dirName.endsWith(File.separator) ? dirName : dirName + File.separator)) {
						continue;
					}
					isMatched = true;

					// check filename is not in exclude list
					ContentsDir dir = optionalDirs.get(dirName);
					String fileName = (new File(key)).getName();
					List<ContentsFile> excludeList = dir.getExclude();
					if (excludeList != null) {
						for (ContentsFile file: dir.getExclude()) {
							if (file.getName().equalsIgnoreCase(fileName)) {
								isExculde = true;
							}
						}
					}

				}
				// Keys under no optional directory are dropped, and so are matched keys whose file
				// name equals an excluded name, ignoring case.
				if (isMatched && !isExculde) {
					entries.add(key);
				}
			}
		} else {
			entries = getAllEntries();
		}
		return entries;
	}
}

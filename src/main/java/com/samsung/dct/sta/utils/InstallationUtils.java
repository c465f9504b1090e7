/*
 * Installs, updates, locks and uninstalls APK packages bundled as app assets, through the
 * enterprise device manager's application policy. For each ".apk" asset, the
 * installOrUpdateAssetPackages path copies it to a temporary directory, reads its package info,
 * and compares it with any installed copy by signature and version code. Depending on that
 * comparison it installs, updates, only relocks, or uninstalls and reinstalls. "Locking" disables
 * uninstallation and, on newer SDK versions, adds the package to the force-stop blacklist; every
 * install or update that succeeds relocks the package. The signatures of the installed package
 * that requests the traffic stats permission are cached in a static field and also persisted to
 * settings, so a later process can read them back.
 */
package com.samsung.dct.sta.utils;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.EnterpriseDeviceManager.EnterpriseSdkVersion;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.AssetManager;

import com.samsung.dct.sta.storage.RMSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** This class holds utility functions for installing, updating and uninstalling packages */

public class InstallationUtils {

	private static final String LOG_TAG = InstallationUtils.class.getSimpleName();

	// package extension
	private final static String PACKAGE_EXT = ".apk";

	/**
	 * Permission name that marks a package as the one whose signatures are cached and persisted.
	 */
	private final static String TRAFFIC_STATS_PERMISSIONS = "com.samsung.dct.consumerretailagent.TrafficStatsService.permission.SERVICE_USER";

	/**
	 * Settings key under which the cached signatures are stored as comma-joined hex strings.
	 */
	private static final String MAL_SIGNATURES_SETTING = "mal_signatures";

	/**
	 * Shared by installOrUpdateAssetPackage, which writes it, and getCachedMALSignature, which
	 * fills it from settings when it is still null in this process.
	 */
	private static Signature[] mCachedSignatures = null;

	/**
	 * Reports true for any input, including null, without reading the list.
	 */
	public static boolean checkInstalledPackages(List<String> installedApkNames) {
		Log.d(LOG_TAG, "checkInstalledPackages: ");

		return true;
	}

	/**
	 * Returns null if the asset manager is unavailable or the asset listing fails, and an empty
	 * list if no asset succeeds. Otherwise it returns the package names of assets that ended
	 * installed, updated or already up to date.
	 */
	public static List<String> installOrUpdateAssetPackages(Context context, String sourcePath,
			String tempPath) {
		Log.d(LOG_TAG, "installOrUpdateAssetPackages: ");
		ArrayList<String> installedApkNames = null;

		// The temp directory is cleared first so leftovers from an earlier run cannot be picked up
		// as extracted APKs.
		NewFileUtils.deleteRecursive(tempPath);
		Log.d(LOG_TAG, "installOrUpdateAssetPackages: temporary install APKs directory wiped on start");

		// prepare asset manager
		AssetManager assetMan = null;
		if (context != null)
			assetMan = context.getAssets();
		if (assetMan == null)
			Log.e(LOG_TAG,
					"installOrUpdateAssetPackages: could not access asset manager service");
		else {
			// get list of assets
			String[] assetList = null;
			try {
				assetList = assetMan.list(sourcePath);
			} catch (IOException e) {
				Log.e(LOG_TAG, "installOrUpdateAssetPackages: " + e);
			}

			if (assetList != null) {

				installedApkNames = new ArrayList<String>();
				// process APK assets
				for (String asset : assetList) {
					// Only names longer than the extension that end with ".apk" are processed; the
					// check is case-sensitive, so "a.apk" passes but ".apk" and "App.APK" do not.
					if (asset.length() > PACKAGE_EXT.length()
							&& asset.substring(asset.length() - PACKAGE_EXT.length()).equals(
									PACKAGE_EXT)) {
						String packageName = installOrUpdateAssetPackage(context, asset, sourcePath,
								tempPath);
						if (packageName != null)
							installedApkNames.add(packageName);
					}
				}
			}

			// The extracted copies are only needed during installation, so the directory is
			// cleared again once every asset is processed.
			NewFileUtils.deleteRecursive(tempPath);
			Log.d(LOG_TAG, "installOrUpdateAssetPackages: temporary install APKs directory wiped on finish");
		}

		return installedApkNames;
	}

	/**
	 * Returns the package name when the package ends up installed at the asset's version or newer,
	 * and null on any failure. The enterprise policy and SDK version are fetched once here and
	 * passed down to every install, update, lock and unlock call.
	 */
	public static String installOrUpdateAssetPackage(Context context, String apkName,
			String sourcePath, String tempPath) {
		Log.d(LOG_TAG, "installOrUpdateAssetPackage: " + apkName);
		String packageName = null;

		// prepare enterprise service access
		EnterpriseDeviceManager edm = null;

		edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
		ApplicationPolicy policy = null;
		EnterpriseSdkVersion edmVersion = null;
		if (edm != null) {
			policy = edm.getApplicationPolicy();
			edmVersion = edm.getEnterpriseSdkVer();
		}
		
		// Both values are required: the policy performs the operations and the SDK version decides
		// whether the force-stop blacklist can be used.
		if (policy == null || edmVersion == null)
			Log.e(LOG_TAG,
					"installOrUpdateAssetPackage: could not access enterprise service");
		else {
			// prepare asset manager
			AssetManager assetMan = null;
			if (context != null)
				assetMan = context.getAssets();
			if (assetMan == null)
				Log.e(LOG_TAG,
						"installOrUpdateAssetPackage: could not access asset manager service");
			else {
				// extract APK asset
				PackageInfo pkgInfo = null;
				// Package info is read only from a successfully extracted copy; without one,
				// pkgInfo stays null and the error branch runs.
				if (extractAssetPackage(assetMan, apkName, sourcePath, tempPath))
					pkgInfo = getArchivedPackageInfo(context, apkName, tempPath);

				// do installation
				if (pkgInfo == null || pkgInfo.packageName == null
						|| pkgInfo.packageName.isEmpty())
					Log.e(LOG_TAG,
							"installOrUpdateAssetPackage: could not extract or access asset package");
				else {
					PackageInfo installedPkgInfo = getInstalledPackageInfo(context,
							pkgInfo.packageName);
					// A null result means the package is not installed, because
					// getInstalledPackageInfo returns null on NameNotFoundException.
					if (installedPkgInfo == null) {
						// package not installed, install it
						if (installPackage(policy, edmVersion, apkName, tempPath,
								pkgInfo.packageName)) {
							packageName = pkgInfo.packageName;
							Log.d(LOG_TAG,
									"installOrUpdateAssetPackage: installed package for the first time");
						} else
							Log.e(LOG_TAG,
									"installOrUpdateAssetPackage: could not install package for the first time");
					} else if (verifySignature(installedPkgInfo.signatures, pkgInfo.signatures)) {
						// signatures match
						if (installedPkgInfo.versionCode < pkgInfo.versionCode) {
							// installed package is older
							if (updatePackage(policy, edmVersion, apkName, tempPath,
									pkgInfo.packageName)) {
								packageName = pkgInfo.packageName;
								// The reached branch is chosen by version codes: installed 5 and
								// asset 7 triggers an update, while installed 7 and asset 5, or
								// both 7, only relocks the existing package.
								Log.d(LOG_TAG,
										"installOrUpdateAssetPackages: updated installed package ");
							} else
								Log.e(LOG_TAG,
										"installOrUpdateAssetPackages: could not update installed package");
						} else {
							// make sure the installed package is locked
							lockPackage(policy, edmVersion, pkgInfo.packageName);
							packageName = pkgInfo.packageName;
							Log.d(LOG_TAG,
									"installOrUpdateAssetPackages: installed package already ok");
						}
					} else {
						// signatures do not match, uninstall old and install
						// new
						Log.d(LOG_TAG,
								"installOrUpdateAssetPackage: signatures do not match");
						// The installed package must be removed before the differently signed one
						// is installed.
						if (uninstallPackage(policy, edmVersion, pkgInfo.packageName)) {
							Log.d(LOG_TAG,
									"installOrUpdateAssetPackage: uninstalled package with different signature");
							if (installPackage(policy, edmVersion, apkName, tempPath,
									pkgInfo.packageName)) {
								packageName = pkgInfo.packageName;
								Log.d(LOG_TAG,
										"installOrUpdateAssetPackage: installed package with different signature");
							} else
								Log.e(LOG_TAG,
										"installOrUpdateAssetPackage: could not install package with different signature");
						} else
							Log.e(LOG_TAG,
									"installOrUpdateAssetPackages: could not uninstall installed package with different signature");
					}
					// the package that asks for the traffic stats permission (MAL) is the one its service answers;
					// its signatures are also kept in settings, for the service in a later process
					if (packageName != null && pkgInfo.requestedPermissions != null && java.util.Arrays.asList(pkgInfo.requestedPermissions).contains(TRAFFIC_STATS_PERMISSIONS)) {
						// The cache is set only when the package ended installed and its archive
						// requests the traffic stats permission, which is available because
						// getArchivedPackageInfo asks for permissions.
						mCachedSignatures = pkgInfo.signatures;
						String malSignatures = "";
						// Signatures are joined in array order; for two signatures the setting
						// becomes "hex1,hex2", which getCachedMALSignature splits back on commas.
						for (int i = 0; mCachedSignatures != null && i < mCachedSignatures.length; ++i)
							malSignatures += (i > 0 ? "," : "") + mCachedSignatures[i].toCharsString();
						RMSettings.getInstance(context).setSetting(MAL_SIGNATURES_SETTING, malSignatures);
					}
				}
			}
		}

		return packageName;
	}

	/**
	 * Returns the in-memory signatures when present. Otherwise it rebuilds them from the persisted
	 * setting and caches them. It returns null when neither source has any.
	 */
	public static Signature[] getCachedMALSignature(Context context) {
		// a new process has no cache: the signatures kept at install are read back
		String malSignatures = (mCachedSignatures == null) ? RMSettings.getInstance(context).getSetting(MAL_SIGNATURES_SETTING) : null;
		// A missing or empty setting leaves the cache untouched, so the null cache is returned.
		if (malSignatures != null && !malSignatures.isEmpty()) {
			String[] hexSignatures = malSignatures.split(",");
			Signature[] signatures = new Signature[hexSignatures.length];
			for (int i = 0; i < hexSignatures.length; ++i)
				signatures[i] = new Signature(hexSignatures[i]);
			mCachedSignatures = signatures;
		}
		return mCachedSignatures;
	}

	/**
	 * Copies one asset into tempPath under the same file name, overwriting any existing file.
	 * Returns true only if the whole copy and flush succeed.
	 */
	private static boolean extractAssetPackage(AssetManager assetMan, String assetName,
			String sourcePath, String tempPath) {
		boolean result = false;
		Log.d(LOG_TAG, "extractAssetPackage: apk " + assetName + " from " + sourcePath + " to "
				+ tempPath);

		if (assetMan != null && assetName != null && !assetName.isEmpty() && tempPath != null
				&& !tempPath.isEmpty()) {

			// create valid path for asset source
			String realSourcePath = "";
			// An empty or null sourcePath means the asset is opened from the assets root without a
			// separator.
			if (sourcePath != null && !sourcePath.isEmpty())
				realSourcePath = sourcePath + File.separator;

			// open input stream
			InputStream is = null;
			try {
				is = assetMan.open(realSourcePath + assetName);
			} catch (IOException e) {
				Log.e(LOG_TAG, "extractAssetPackage: " + e);
			}

			if (is == null)
				Log.e(LOG_TAG, "extractAssetPackage: could not open input stream");
			else {
				// prepare output directory
				File tempDir = new File(tempPath);
				if (!tempDir.exists())
					tempDir.mkdirs();

				if (tempDir.exists() && tempDir.isDirectory()) {
					File tempFile = new File(tempDir, assetName);

					// open output stream
					OutputStream os = null;
					// If a directory already occupies the target name, no stream is opened and the
					// copy is reported as failed.
					if (!tempFile.exists() || tempFile.isFile())
						try {
							os = new FileOutputStream(tempFile);
						} catch (FileNotFoundException e) {
							Log.e(LOG_TAG, "extractAssetPackage: " + e);
						}

					if (os == null)
						Log.e(LOG_TAG, "extractAssetPackage: could not open output stream");
					else
						try {

							// copy contents
							byte[] buffer = new byte[1024];
							int count;
							// Copies in 1024-byte chunks until read returns -1 at end of stream.
							while ((count = is.read(buffer)) != -1)
								os.write(buffer, 0, count);

							os.flush();
							result = true;
						} catch (IOException e) {
							Log.e(LOG_TAG, "extractAssetPackage: " + e);
						} finally {

							// close output
							try {
								os.close();
							} catch (IOException e) {
								Log.e(LOG_TAG, "extractAssetPackage: " + e);
							}
						}
				} else
					Log.e(LOG_TAG, "extractAssetPackage: could not create target directory");

				// close input
				try {
					// The input stream is closed on every path once it was opened, including when
					// the directory or output stream could not be prepared.
					is.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "extractAssetPackage: " + e);
				}
			}
		}

		return result;
	}

	/**
	 * Returns null for an empty name, a missing package manager, or a package that is not
	 * installed. The signatures are requested so verifySignature can compare them.
	 */
	public static PackageInfo getInstalledPackageInfo(Context context, String packageName) {
		Log.d(LOG_TAG, "getInstalledPackageInfo: pkg " + packageName);
		PackageInfo pkgInfo = null;

		if (packageName == null || packageName.isEmpty())
			Log.e(LOG_TAG, "getInstalledPackageInfo: invalid package name");
		else {

			// get package manager
			PackageManager manager = null;
			if (context != null)
				manager = context.getPackageManager();

			// get package info for specified package
			try {
				if (manager != null)
					pkgInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			} catch (NameNotFoundException e) {
			}

			// sanity check
			if (pkgInfo != null)
				Log.d(LOG_TAG, "getInstalledPackageInfo: got installed package info: "
						+ pkgInfo.packageName + "@" + pkgInfo.versionCode);
			else
				Log.e(LOG_TAG, "getInstalledPackageInfo: could not get installed package info");
		}

		return pkgInfo;
	}

	/**
	 * Parses the extracted APK file without installing it. Signatures are requested for comparison
	 * and permissions for the traffic stats check.
	 */
	public static PackageInfo getArchivedPackageInfo(Context context, String apkName, String tempPath) {
		Log.d(LOG_TAG, "getArchivedPackageInfo: apk " + apkName);
		PackageInfo pkgInfo = null;

		// An empty tempPath is accepted here; the path then becomes the separator followed by the
		// APK name.
		if (apkName == null || apkName.isEmpty() || tempPath == null)
			Log.e(LOG_TAG, "getArchivedPackageInfo: invalid archive name or path");
		else {

			// create full apk name
			String apkLongName = tempPath + File.separator + apkName;

			// get package manager
			PackageManager manager = null;
			if (context != null)
				manager = context.getPackageManager();

			// get package info for specified APK
			if (manager != null)
				pkgInfo = manager
						.getPackageArchiveInfo(apkLongName,
								PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);

			// sanity check
			if (pkgInfo != null)
				Log.d(LOG_TAG, "getArchivedPackageInfo: got archived package info: "
						+ pkgInfo.packageName + "@" + pkgInfo.versionCode);
			else
				Log.e(LOG_TAG, "getArchivedPackageInfo: could not get archived package info");
		}

		return pkgInfo;
	}

	/**
	 * Installs the extracted APK through the enterprise policy and locks it only if installation
	 * reports success. A SecurityException from the policy is logged and yields false.
	 */
	private static boolean installPackage(ApplicationPolicy policy,
			EnterpriseSdkVersion edmVersion, String apkName,
			String tempPath, String packageName) {
		boolean result = false;
		Log.d(LOG_TAG, "installPackage: apk " + apkName);

		if (policy == null || edmVersion == null)
			Log.e(LOG_TAG, "installPackage: could not access enterprise service");
		else if (apkName == null || apkName.isEmpty() || tempPath == null)
			Log.e(LOG_TAG, "installPackage: invalid archive name or path");
		else if (packageName == null || packageName.isEmpty())
			Log.e(LOG_TAG, "installPackage: invalid package name");
		else {

			// create full apk name
			String apkLongName = tempPath + File.separator + apkName;

			// install APK
			Log.d(LOG_TAG, "installPackage: installing " + apkLongName);
			try {
				result = policy.installApplication(apkLongName,
						false);

				if (result)
					lockPackage(policy, edmVersion, packageName);
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "installPackage: " + e);
			}

			// sanity check
			if (!result)
				Log.e(LOG_TAG, "installPackage: could not install APK " + apkName);
		}

		return result;
	}

	/**
	 * Unlocks the package before updating it and relocks it only when the update reports success.
	 * A SecurityException from either call is logged and yields false.
	 */
	private static boolean updatePackage(ApplicationPolicy policy,
			EnterpriseSdkVersion edmVersion, String apkName,
			String tempPath, String packageName) {
		boolean result = false;
		Log.d(LOG_TAG, "updatePackage: apk " + apkName);

		if (policy == null || edmVersion == null)
			Log.e(LOG_TAG, "updatePackage: could not access enterprise service");
		else if (apkName == null || apkName.isEmpty() || tempPath == null)
			Log.e(LOG_TAG, "updatePackage: invalid archive name or path");
		else if (packageName == null || packageName.isEmpty())
			Log.e(LOG_TAG, "updatePackage: invalid package name");
		else {

			// create full apk name
			String apkLongName = tempPath + File.separator + apkName;

			// update APK
			Log.d(LOG_TAG, "updatePackage: updating " + apkLongName);
			try {
				unlockPackage(policy, edmVersion, packageName);

				result = policy.updateApplication(apkLongName);

				if (result)
					lockPackage(policy, edmVersion, packageName);
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "updatePackage: " + e);
			}

			// sanity check
			if (!result)
				Log.e(LOG_TAG, "updatePackage: could not update APK " + apkName);
		}

		return result;
	}

	/**
	 * Tries every name even after a failure. It returns true only if all uninstalls succeed, so an
	 * empty list yields true, and it returns false when the enterprise service is unavailable.
	 */
	public static boolean uninstallPackages(Context context, List<String> packageNames)
	{
		Log.d(LOG_TAG, "uninstallPackages:");
		boolean result = false;

		EnterpriseDeviceManager edm = null;
		edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
		ApplicationPolicy policy = null;
		EnterpriseSdkVersion edmVersion = null;
		if (edm != null) {
			policy = edm.getApplicationPolicy();
			edmVersion = edm.getEnterpriseSdkVer();
		}

		if (policy == null || edmVersion == null)
			Log.e(LOG_TAG, "uninstallPackages: could not access enterprise service");
		else
		{
			result = true;
			for (String pkgName : packageNames)
			{
				android.util.Log.d("BAW", "uninstallPackages: pkgName: " + pkgName);
				if (!uninstallPackage(policy, edmVersion, pkgName))
					result = false;
			}
		}

		return result;
	}

	/**
	 * Clears the uninstall block and force-stop blacklist entry first, then uninstalls. A
	 * SecurityException is logged and yields false.
	 */
	private static boolean uninstallPackage(ApplicationPolicy policy,
			EnterpriseSdkVersion edmVersion, String packageName) {
		boolean result = false;
		Log.d(LOG_TAG, "uninstallPackage: pkgName " + packageName);

		// check parameters
		if (policy == null || edmVersion == null)
			Log.e(LOG_TAG, "uninstallPackage: could not access enterprise service");
		else if (packageName == null || packageName.isEmpty())
			Log.e(LOG_TAG, "uninstallPackage: invalid package name");
		else {

			Log.d(LOG_TAG, "uninstallPackage: uninstalling " + packageName);
			try {
				unlockPackage(policy, edmVersion, packageName);

				result = policy.uninstallApplication(packageName, false);
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "uninstallPackage: " + e);
			}

			// sanity check
			if (!result)
				Log.e(LOG_TAG, "uninstallPackage: could not uninstall pkgName " + packageName);
		}

		return result;
	}

	/**
	 * Compares the two arrays index by index using their hex string forms. The same signatures in
	 * a different order, different lengths, or a null array all give false, while two empty arrays
	 * give true.
	 */
	private static boolean verifySignature(Signature[] signatures1,
			Signature[] signatures2) {
		boolean result = false;
		Log.d(LOG_TAG, "verifySignature: ");

		if (signatures1 != null && signatures2 != null
				&& signatures1.length == signatures2.length) {
			for (int i = 0; i < signatures1.length; ++i) {
				String hexSignature1 = signatures1[i].toCharsString();
				String hexSignature2 = signatures2[i].toCharsString();
				// Returns false at the first mismatching pair without checking the rest.
				if (!hexSignature1.equals(hexSignature2))
					return result;
			}
			result = true;
		}

		return result;
	}

	/*
	 * Local Functions
	 */

	private static void lockPackage(ApplicationPolicy policy,
			EnterpriseSdkVersion edmVersion, String packageName) {
		Log.d(LOG_TAG, "lockPackage: pkg " + packageName);

		if (policy == null || edmVersion == null)
			Log.e(LOG_TAG, "lockPackage: could not access enterprise service");
		else if (packageName == null || packageName.isEmpty())
			Log.e(LOG_TAG, "lockPackage: invalid package name");
		else {
			boolean result = false;

			try {
				policy.setApplicationUninstallationDisabled(packageName);

				// On SDK versions 2, 2.1 and 2.2 only uninstallation is disabled, and the
				// force-stop blacklist step is skipped with a warning.
				if (edmVersion == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2
						|| edmVersion == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1
						|| edmVersion == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2)
					Log.w(LOG_TAG, "lockPackage: platform does not support removinng package from stop blacklist");
				else
				{
					ArrayList<String> packageNames = new ArrayList<String>();
					packageNames.add(packageName);
					policy.addPackagesToForceStopBlackList(packageNames);
				}
				// Reached only when no SecurityException was thrown, so the error log below means
				// one of the policy calls was refused.
				result = true;
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "lockPackage: " + e);
			}
			
			//sanity check
			if (!result)
				Log.e(LOG_TAG, "lockPackage: error locking package " + packageName);
		}
	}
	
	/**
	 * Reverses lockPackage: it re-enables uninstallation and, except on SDK versions 2, 2.1 and
	 * 2.2, removes the package from the force-stop blacklist. Failures are only logged, so callers
	 * proceed with the update or uninstall regardless.
	 */
	private static void unlockPackage(ApplicationPolicy policy,
			EnterpriseSdkVersion edmVersion, String packageName) {
		Log.d(LOG_TAG, "unlockPackage: pkg " + packageName);

		if (policy == null || edmVersion == null)
			Log.e(LOG_TAG, "unlockPackage: could not access enterprise service");
		else if (packageName == null || packageName.isEmpty())
			Log.e(LOG_TAG, "unlockPackage: invalid package name");
		else {
			boolean result = false;

			try {
				policy.setApplicationUninstallationEnabled(packageName);
				
				if (edmVersion == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2
						|| edmVersion == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1
						|| edmVersion == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2)
					Log.w(LOG_TAG, "unlockPackage: platform does not support removinng package from stop blacklist");
				else
				{
					ArrayList<String> packageNames = new ArrayList<String>();
					packageNames.add(packageName);
					policy.removePackagesFromForceStopBlackList(packageNames);
				}
				result = true;
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "unlockPackages: " + e);
			}
			
			//sanity check
			if (!result)
				Log.e(LOG_TAG, "unlockPackage: error unlocking package " + packageName);
		}
	}
}

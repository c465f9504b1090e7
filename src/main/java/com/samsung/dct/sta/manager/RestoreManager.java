/*
 * Lifecycle shared by the restore managers: init, save a baseline, restore to it, deinit.
 */
package com.samsung.dct.sta.manager;

public interface RestoreManager {
	public abstract void initManager() throws Exception;
	public abstract void onRestore() throws Exception;
	public abstract void onBackup() throws Exception;
	public abstract void deinitManager() throws Exception;
}

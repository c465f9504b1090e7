package com.samsung.dct.sta.reporting.model;

/**
 * Class for all the compliance information
 * 
 *
 */
public class ComplianceInfo {
	/**
	 * Each part stays null until its setter is called, and its getter returns null until then.
	 */
	private SettingsInfo settings;	
    private ApplicationsInfo applications;    
    private ContentInfo content;
    private HomescreenInfo homescreen;    
		
	/**
	 * Getter for Settings Info
	 * @return 
	 * 		   settings
	 */
	public SettingsInfo getSettingsInfo() {
		return this.settings;
	}
	
	/**
	 * Setter for Settings Info
	 * @param
	 * 	settingsInfo
	 */
	public void setSettingsInfo(SettingsInfo settingsInfo) {
		// Stores the given object itself, so later changes to it also appear here.
		this.settings = settingsInfo;
	}
	
	/**
	 * Getter for Applications Info
	 * @return 
	 * 		   applications
	 */
	public ApplicationsInfo getApplicationsInfo() {
		return this.applications;
	}
	
	/**
	 * Setter for Applications Info
	 * @param
	 * 	applicationsInfo
	 */
	public void setApplicationsInfo(ApplicationsInfo applicationsInfo) {
		this.applications = applicationsInfo;
	}
	
	/**
	 * Getter for Content Info
	 * @return 
	 * 		   content
	 */
	public ContentInfo getContentInfo() {
		return this.content;
	}
	
	/**
	 * Setter for Content Info
	 * @param
	 * 	contentInfo
	 */
	public void setContentInfo(ContentInfo contentInfo) {
		this.content = contentInfo;
	}
	
	/**
	 * Getter for Homescreen Info
	 * @return 
	 * 		   homescreen
	 */
	public HomescreenInfo getHomescreenInfo() {
		return this.homescreen;
	}
	
	/**
	 * Setter for Homescreen Info
	 * @param
	 * 	homescreenInfo
	 */
	public void setHomescreenInfo(HomescreenInfo homescreenInfo) {
		this.homescreen = homescreenInfo;
	}


	
	/**
	 * Class for all the settings information
	 * 
	 * 
	 */
	public static class SettingsInfo {
		/**
		 * Every flag is false until set. A setting that was never checked cannot be told apart
		 * from one found off.
		 */
		private boolean deviceAdmin;
		private boolean maxBrightness;
		private boolean maxVolume;
		/**
		 * The accessors are spelled getSBeamOn and setSBeamOn, while the field starts with a
		 * lowercase s.
		 */
		private boolean sBeamOn;
		private boolean smartStayOn;
		private boolean motionOn;
		private boolean gesturesOn;
		private boolean syncOn;
		private boolean nfcOn;
		/**
		 * The three "Disabled" flags mean true when the feature is disabled, the opposite sense to
		 * the "On" flags.
		 */
		private boolean factoryResetDisabled;
		private boolean powerOffDisabled;
		private boolean screenLockDisabled;
		private boolean wifiRestrictionsOn;
		private boolean demoLoopRunning;
		/**
		 * True means the sensor is not covered.
		 */
		private boolean proximityNotCovered;
		
		/**
		 * Getter for Device Admin
		 * @return 
		 * 		   deviceAdmin
		 */
		public boolean getDeviceAdmin() {
			return deviceAdmin;
		}
		
		/**
		 * Setter for Device Admin
		 * @param
		 * 	deviceAdmin
		 */
		public void setDeviceAdmin(boolean deviceAdmin) {
			this.deviceAdmin = deviceAdmin;
		}
		
		/**
		 * Getter for Max Brightness
		 * @return 
		 * 		   maxBrightness
		 */
		public boolean getMaxBrightness() {
			return maxBrightness;
		}
		
		/**
		 * Setter for Max Brightness
		 * @param
		 * 	maxBrightness
		 */
		public void setMaxBrightness(boolean maxBrightness) {
			this.maxBrightness = maxBrightness;
		}
		
		/**
		 * Getter for Max Volume
		 * @return 
		 * 		   maxVolume
		 */
		public boolean getMaxVolume() {
			return maxVolume;
		}
		
		/**
		 * Setter for Max Volume
		 * @param
		 * 	maxVolume
		 */
		public void setMaxVolume(boolean maxVolume) {
			this.maxVolume = maxVolume;
		}
		
		/**
		 * Getter for SBeam On
		 * @return 
		 * 		   sBeamOn
		 */
		public boolean getSBeamOn() {
			return sBeamOn;
		}
		
		/**
		 * Setter for SBeam On
		 * @param
		 * 	sBeamOn
		 */
		public void setSBeamOn(boolean sBeamOn) {
			this.sBeamOn = sBeamOn;
		}
		
		/**
		 * Getter for SmartStay On
		 * @return 
		 * 		   smartStayOn
		 */
		public boolean getSmartStayOn() {
			return smartStayOn;
		}
		
		/**
		 * Setter for SmartStay On
		 * @param
		 * 	smartStayOn
		 */
		public void setSmartStayOn(boolean smartStayOn) {
			this.smartStayOn = smartStayOn;
		}
		
		/**
		 * Getter for Motion On
		 * @return 
		 * 		   motionOn
		 */
		public boolean getMotionOn() {
			return motionOn;
		}
		
		/**
		 * Setter for the Motion On
		 * @param
		 * 	motionOn
		 */
		public void setMotionOn(boolean motionOn) {
			this.motionOn = motionOn;
		}
		
		/**
		 * Getter for Gestures On
		 * @return 
		 * 		   gesturesOn
		 */
		public boolean getGesturesOn() {
			return gesturesOn;
		}
		
		/**
		 * Setter for Gestures On
		 * @param
		 * 	gesturesOn
		 */
		public void setGesturesOn(boolean gesturesOn) {
			this.gesturesOn = gesturesOn;
		}
		
		/**
		 * Getter for Sync On
		 * @return 
		 * 		   syncOn
		 */
		public boolean getSyncOn() {
			return syncOn;
		}
		
		/**
		 * Setter for Sync On
		 * @param
		 * 	syncOn
		 */
		public void setSyncOn(boolean syncOn) {
			this.syncOn = syncOn;
		}
		
		/**
		 * Getter for Nfc On
		 * @return 
		 * 		   nfcOn
		 */
		public boolean getNfcOn() {
			return nfcOn;
		}
		
		/**
		 * Setter for Nfc On
		 * @param
		 * 	nfcOn
		 */
		public void setNfcOn(boolean nfcOn) {
			this.nfcOn = nfcOn;
		}
		
		/**
		 * Getter for Factory Reset Disabled
		 * @return 
		 * 		   factoryResetDisabled
		 */
		public boolean getFactoryResetDisabled() {
			return factoryResetDisabled;
		}
		
		/**
		 * Setter for Factory Reset Disabled
		 * @param
		 * 	factoryResetDisabled
		 */
		public void setFactoryResetDisabled(boolean factoryResetDisabled) {
			this.factoryResetDisabled = factoryResetDisabled;
		}
		
		/**
		 * Getter for Power Off Disabled
		 * @return 
		 * 		   powerOffDisabled
		 */
		public boolean getPowerOffDisabled() {
			return powerOffDisabled;
		}
		
		/**
		 * Setter for Power Off Disabled
		 * @param
		 * 	powerOffDisabled
		 */
		public void setPowerOffDisabled(boolean powerOffDisabled) {
			this.powerOffDisabled = powerOffDisabled;
		}
		
		/**
		 * Getter for Screen Lock Disabled
		 * @return 
		 * 		   screenLockDisabled
		 */
		public boolean getScreenLockDisabled() {
			return screenLockDisabled;
		}
		
		/**
		 * Setter for Screen Lock Disabled
		 * @param
		 * 	screenLockDisabled
		 */
		public void setScreenLockDisabled(boolean screenLockDisabled) {
			this.screenLockDisabled = screenLockDisabled;
		}
		
		/**
		 * Getter for Wifi Restrictions On
		 * @return 
		 * 		   wifiRestrictionsOn
		 */
		public boolean getWifiRestrictionsOn() {
			return wifiRestrictionsOn;
		}
		
		/**
		 * Setter for Wifi Restrictions On
		 * @param
		 * 	wifiRestrictionsOn
		 */
		public void setWifiRestrictionsOn(boolean wifiRestrictionsOn) {
			this.wifiRestrictionsOn = wifiRestrictionsOn;
		}
		
		/**
		 * Getter for Demo Loop Running
		 * @return 
		 * 		   demoLoopRunning
		 */
		public boolean getDemoLoopRunning() {
			return demoLoopRunning;
		}
		
		/**
		 * Setter for demoLoopRunning
		 * @param
		 * 	demoLoopRunning
		 */
		public void setDemoLoopRunning(boolean demoLoopRunning) {
			this.demoLoopRunning = demoLoopRunning;
		}

		/**
		 * Getter for proximityNotCovered
		 * @return
		 * proximityNotCovered
		 */
		public boolean getProximityNotCovered() {
			return proximityNotCovered;
		}

		/**
		 * Setter for proximityNotCovered
		 * @param proximityNotCovered
		 */
		public void setProximityNotCovered(boolean proximityNotCovered) {
			this.proximityNotCovered = proximityNotCovered;
		}
	}
	
	/**
	 * Class for all the app information
	 * 
	 * 
	 */
	public static class ApplicationsInfo {

            /**
             * Both flags are false until set.
             */
            private boolean demoAppsAdded;
            private boolean nonDemoAppsRemoved;
		
		/**
		 * Getter for Demo Apps Added
		 * @return 
		 * 		   demoAppsAdded
		 */
		public boolean getDemoAppsAdded() {
			return demoAppsAdded;
		}
		
		/**
		 * Setter for demoAppsAdded
		 * @param
		 * 	demoAppsAdded
		 */
		public void setDemoAppsAdded(boolean demoAppsAdded) {
			this.demoAppsAdded = demoAppsAdded;
		}
		
		/**
		 * Getter for nonDemoAppsRemoved
		 * @return 
		 * 		   nonDemoAppsRemoved
		 */
		public boolean getNonDemoAppsRemoved() {
			return nonDemoAppsRemoved;
		}
		
		/**
		 * Setter for nonDemoAppsRemoved
		 * @param
		 * 	nonDemoAppsRemoved
		 */
		public void setNonDemoAppsRemoved(boolean nonDemoAppsRemoved) {
			this.nonDemoAppsRemoved = nonDemoAppsRemoved;
		}
		
	}
	
	/**
	 * Class for all the content information
	 * 
	 * 
	 */
	public static class ContentInfo {
		/**
		 * Both flags are false until set.
		 */
		private boolean demoContentAdded;
		private boolean nonDemoContentRemoved;
		
		/**
		 * Getter for Demo Content Added
		 * @return 
		 * 		   demoContentAdded
		 */
		public boolean getDemoContentAdded() {
			return demoContentAdded;
		}
		
		/**
		 * Setter for demoContentAdded
		 * @param
		 * 	demoContentAdded
		 */
		public void setDemoContentAdded(boolean demoContentAdded) {
			this.demoContentAdded = demoContentAdded;
		}
		
		/**
		 * Getter for nonDemoContentRemoved
		 * @return 
		 * 		   nonDemoContentRemoved
		 */
		public boolean getNonDemoContentRemoved() {
			return nonDemoContentRemoved;
		}
		
		/**
		 * Setter for nonDemoContentRemoved
		 * @param
		 * 	nonDemoContentRemoved
		 */
		public void setNonDemoContentRemoved(boolean nonDemoContentRemoved) {
			this.nonDemoContentRemoved = nonDemoContentRemoved;
		}
	}
	
	/**
	 * Class for all the homescreen information
	 * 
	 * 
	 */
	public static class HomescreenInfo {
		/**
		 * Both flags are false until set.
		 */
		private boolean demoShortcutsAdded;
		private boolean nonDemoShortcutsRemoved;

		
		/**
		 * Getter for Demo Shortcuts Added
		 * @return 
		 * 		   demoShortcutsAdded
		 */
		public boolean getDemoShortcutsAdded() {
			return demoShortcutsAdded;
		}
		
		/**
		 * Setter for demoShortcutsAdded
		 * @param
		 * 	demoShortcutsAdded
		 */
		public void setDemoShortcutsAdded(boolean demoShortcutsAdded) {
			this.demoShortcutsAdded = demoShortcutsAdded;
		}
		
		/**
		 * Getter for nonDemoShortcutsRemoved
		 * @return 
		 * 		   nonDemoShortcutsRemoved
		 */
		public boolean getNonDemoShortcutsRemoved() {
			return nonDemoShortcutsRemoved;
		}
		
		/**
		 * Setter for nonDemoShortcutsRemoved
		 * @param
		 * 	nonDemoShortcutsRemoved
		 */
		public void setNonDemoShortcutsRemoved(boolean nonDemoShortcutsRemoved) {
			this.nonDemoShortcutsRemoved = nonDemoShortcutsRemoved;
		}

	}
}

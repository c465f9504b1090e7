/*
 * Root of the retail mode configuration XML: a flat string map of settings plus three name-keyed
 * Dictionaries for carrier content directories, store accounts and channel configs. Every section
 * is optional, so each field stays null until parsed or first added to. Lookups by name return
 * null when their section is absent, and the add methods create the Dictionary on first use.
 */
package com.samsung.dct.sta.model.config;

import com.samsung.dct.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Dictionary;

@Root(name = "retailMode")
public class RetailModeConfiguration {

	private static String TAG = "RetailModeConfiguration";
	
	/**
	 * Each setting is a config element whose key is a "key" attribute and whose value is the
	 * element text.
	 */
	@ElementMap(required = false, key = "key", attribute = true, entry = "config")
	Map<String, String> configs = null;

	@ElementList(required = false)
	Dictionary<CarrierSepcific> contents = null;
	@ElementList(required = false)
	Dictionary<StoreDefineAccount> accounts = null;
	@ElementList(required = false, name="channels")	
	Dictionary<ChannelConfig> channels = null;

	public Map<String, String> getConfigs() {
		return configs;
	}

	public void setConfigs(Map<String, String> configs) {
		this.configs = configs;
	}

	public CarrierSepcific getContentsDirs(String key) {
		return contents == null ? null : contents.get(key);
	}

	public void setContentsDirs(CarrierSepcific dirs) {
		if (this.contents == null) {
			this.contents = new Dictionary<CarrierSepcific>();
		}
		contents.add(dirs);
	}
	
	public StoreDefineAccount getAccount(String key) {
		return accounts == null ? null : accounts.get(key);
	}	
	
	/**
	 * Returns null, not an empty list, when there are no accounts, so callers must check before
	 * iterating. Otherwise it copies each account into a new list and logs its name and type.
	 */
	public List<StoreDefineAccount> getAccounts() {
		List<StoreDefineAccount> accountList = null;
		if (accounts != null && !accounts.isEmpty()) {
			accountList = new ArrayList<StoreDefineAccount>(accounts.size());
			Log.d(TAG, "Number of accounts from config file: " + accounts.size());
			Iterator<StoreDefineAccount> itr = accounts.iterator();
			StoreDefineAccount acc;
			while (itr.hasNext()) {
				acc = itr.next();
				Log.d(TAG, "Accounts:Name : " + acc.getName());
				Log.d(TAG, "Accounts:Type : " + acc.getType());
				accountList.add(acc);
			}
		}
		return accountList;
	}

	public void setAccount(StoreDefineAccount acc) {
		if (null == this.accounts) {
			this.accounts = new Dictionary<StoreDefineAccount>();
		}
		accounts.add(acc);
	}

	public ChannelConfig getChannelConfig(String key) {		
		return channels == null ? null : channels.get(key);
	}	
	
	public void setChannelConfig(ChannelConfig cc) {
		if (null == this.channels) {
			this.channels = new Dictionary<ChannelConfig>();
		}
		channels.add(cc);
	}

}

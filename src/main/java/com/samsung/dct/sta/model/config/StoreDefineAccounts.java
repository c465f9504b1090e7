/*
 * Groups a named set of StoreDefineAccount elements under an "accounts" root, with a name
 * attribute and the accounts listed inline. Entry makes that name its Dictionary key.
 */
package com.samsung.dct.sta.model.config;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Entry;

@Root(name ="accounts")
public class StoreDefineAccounts implements Entry{
	
	@Attribute
	private String name;
	
	@ElementList(inline=true)
	List<StoreDefineAccount> mAcc;
	
	public List<StoreDefineAccount> getAccounts() {
		return mAcc;
	}

	/**
	 * Replaces the whole account list that getAccounts returns.
	 */
	public void setDirs(List<StoreDefineAccount> accounts) {
		this.mAcc = accounts;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

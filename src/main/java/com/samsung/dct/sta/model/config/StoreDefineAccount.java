package com.samsung.dct.sta.model.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Entry;

/**
 * A store account that survives a reset: name is a regex matched against the whole account
 * name, type the account type. Keyed by name in a Dictionary.
 */
@Root(name = "account")
public class StoreDefineAccount implements Entry {
	@Attribute
	private String name;

	@Attribute
	private String type;

	@Override
	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}

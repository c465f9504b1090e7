/*
 * Mutable payload record holding keys, a count and a customer list that starts empty rather than
 * null.
 */
package com.cyretra.retailmode.tool;

import java.util.ArrayList;
import java.util.List;

public class PayloadInfo {
	
	public PayloadInfo()
	{
		masterkey = null;
		count = 0;
		customerList = new ArrayList<Customer>();
	}
	
	public String masterkey;
	public String developerkey;
	public int    count;
	public List<Customer> customerList;

}

/*
 * Plain record of a customer string, its sub-customer array, key and description; the empty
 * constructor leaves every field null.
 */
package com.cyretra.retailmode.tool;

public class Customer {
	
	public Customer()
	{
		
	}
	public Customer(String customer, String[] subcustomer, String key, String description)
	{
		mCustomer = customer;
		mSubCustomers = subcustomer;
		mKey = key;
		mDescription = description;
	}	
	
	public String mCustomer;
	public String[] mSubCustomers;
	public String mKey;
	public String mDescription;

}

/*
 * Pairs a file name with a long size; only setters exist here.
 */
package com.samsung.dct.sta.reporting.model;

public class FileSizeInfo {
	
	String fileName;
	long  fileSize;
	
	
	public void setFileName(String name)
	{
		this.fileName = name;
	}
	public void setFileSize(long size)
	{
		this.fileSize = size;
	}
}

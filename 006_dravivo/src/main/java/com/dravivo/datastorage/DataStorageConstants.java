/*
 * String keys shared by data-storage code. Interface fields are implicitly static and final, so
 * these are compile-time constants.
 */
package com.dravivo.datastorage;

public interface DataStorageConstants
{
	public static final String USER							= "System.User";
	public static final String CHANGED_BY 					= "System.changedBy";
	public static final String OWNER						= "System.owner";
	/**
	 * Unlike the System-prefixed keys above, the two date keys and the FileDocument sub-keys below
	 * are bare names.
	 */
	public static final String CREATED_DATE 				= "createdDate";
	public static final String CHANGED_DATE	 				= "changedDate";
	public static final String FILE_DOCUMENT 				= "System.FileDocument";	
	public static final String FILE_DOCUMENT_FILE_ID 		= "FileID";
	public static final String FILE_DOCUMENT_CONTENT_ATTRIBUTE	= "Contents";
	public static final String FILE_DOCUMENT_FILE_NAME	= "__FileName__";
}

package com.dravivo.datastorage;

/**
 * This interface contains database model details for the system entities:
 *   user, createdDate, changedDate, changedBy, owner
 *   FileDocument, UnreferencedFile
 */
public interface DataStorageConstants
{
	/**
	 * User specific
	 */
	public static final String USER = "System.User";
	/**
	 * Unlike the date names below, these keep the "System." prefix, so they are full qualified
	 * names.
	 */
	public static final String CHANGED_BY = "System.changedBy";
	public static final String OWNER = "System.owner";

	/**
	 * All classes
	 */
	public static final String CREATED_DATE = "createdDate";
	/**
	 * Plain names with no module prefix, because every class carries them.
	 */
	public static final String CHANGED_DATE = "changedDate";

	/**
	 * File Document specific
	 */
	public static final String FILE_DOCUMENT = "System.FileDocument";
	/**
	 * Member names within FILE_DOCUMENT, given without the "System." prefix.
	 */
	public static final String FILE_DOCUMENT_FILE_ID = "FileID";
	public static final String FILE_DOCUMENT_CONTENT_ATTRIBUTE = "Contents";
	public static final String FILE_DOCUMENT_FILE_NAME = "__FileName__";
	public static final String FILE_DOCUMENT_UUID = "__UUID__";

	/**
	 * Unreferenced File specific
	 */
	public static final String UNREFERENCED_FILE = "System.UnreferencedFile";
	/**
	 * Member names within UNREFERENCED_FILE, also unqualified.
	 */
	public static final String UNREFERENCED_FILE_FILE_KEY = "FileKey";
	public static final String UNREFERENCED_FILE_STATE = "State";
	public static final String UNREFERENCED_FILE_TRANSACTION_ID = "TransactionId";
}

/*
 * Holds the string names of the System module's entities and attributes, plus two default image
 * sizes and a separator character, as compile-time constants so that callers share one spelling.
 * Qualified values such as "System.User" name an entity or a two-part element, while bare values
 * such as "Name" name an attribute and mean something only next to an entity constant. The class
 * has no state and no behavior, and it cannot be instantiated.
 */
package com.dravivo.basis.conf;

/**
 * The class is final and has a private constructor, so it serves only as a namespace. Because its
 * fields are static final String and int literals, the compiler copies their values into callers,
 * and callers must be recompiled when a value changes.
 */
public final class SystemModuleConstants {

	public static final String USER = "System.User";
	public static final String USER_ROLE = "System.UserRole";
	/**
	 * This differs from USER_ROLE only by the trailing s, so a mix-up still compiles but names a
	 * different element.
	 */
	public static final String USER_ROLES = "System.UserRoles";

	/**
	 * This is the same string as USER_ROLE_NAME and the other NAME constants, so the value alone
	 * does not tell which entity it belongs to.
	 */
	public static final String USER_NAME = "Name";

	public static final String USER_ROLE_MODEL_GUID = "ModelGUID";
	public static final String USER_ROLE_NAME = "Name";
	public static final String USER_ROLE_DESCRIPTION = "Description";

	public static final String USER_PASSWORD = "Password";
	public static final String USER_LASTLOGIN = "LastLogin";
	public static final String USER_BLOCKED = "Blocked";
	public static final String USER_BLOCKED_SINCE = "BlockedSince";
	public static final String USER_ACTIVE = "Active";
	public static final String USER_FAILEDLOGINS = "FailedLogins";
	public static final String USER_WEBSERVICEUSER = "WebServiceUser";
	public static final String USER_ISANONYMOUS = "IsAnonymous";

	public static final String LANGUAGE = "System.Language";
	public static final String LANGUAGE_CODE = "Code";

	public static final String LANGUAGE_DESCRIPTION = "Description";

	/**
	 * This value and USER_TIMEZONE follow the Module.First_Second pattern shared by the other
	 * qualified values here that contain an underscore.
	 */
	public static final String USER_LANGUAGE = "System.User_Language";

	public static final String TIMEZONE = "System.TimeZone";
	public static final String TIMEZONE_CODE = "Code";
	public static final String TIMEZONE_DESCRIPTION = "Description";
	public static final String TIMEZONE_RAWOFFSET = "RawOffset";

	public static final String USER_TIMEZONE = "System.User_TimeZone";

	public static final String USERREPORTINFO = "System.UserReportInfo";
	public static final String USERREPORTINFO_USER = "System.UserReportInfo_User";
	public static final String USERREPORTINFO_USERTYPE = "UserType";
	public static final String USERREPORTINFO_HASH = "Hash";

	public static final String IMAGE = "System.Image";

	public static final String THUMBNAIL = "System.Thumbnail";
	public static final String THUMBNAIL_IMAGE = "System.Thumbnail_Image";

	/**
	 * The default height and width are both 120, so the default shape is square; change both
	 * together to keep it square.
	 */
	public static final int IMAGE_DEFAULT_HEIGHT = 120;
	public static final int IMAGE_DEFAULT_WIDTH = 120;

	public static final String SESSION = "System.Session";

	public static final String SESSION_USER = "System.Session_User";
	public static final String SESSION_SESSIONID = "SessionId";
	public static final String SESSION_CSRFTOKEN = "CSRFToken";
	public static final String SESSION_READONLYHASHKEY = "ReadOnlyHashKey";
	public static final String SESSION_LONG_LIVED = "LongLived";
	public static final String SESSION_LASTACTIVE = "LastActive";
	public static final String SESSION_LAST_ACTION_EXECUTION = "LastActionExecution";

	/**
	 * GRANTABLE_ROLES, CHANGED_BY and OWNER start lowercase after the module prefix, and String
	 * comparison is case-sensitive, so this casing must be kept exactly.
	 */
	public static final String GRANTABLE_ROLES = "System.grantableRoles";

	public static final String CHANGED_BY = "System.changedBy";
	public static final String OWNER = "System.owner";

	/**
	 * Unlike most attribute names here, these two start lowercase. The value of
	 * OPTIMISTIC_LOCK_VERSION shares no words with its constant name, so trace its use by the
	 * value.
	 */
	public static final String CREATED_DATE = "createdDate";
	public static final String CHANGED_DATE = "changedDate";
	public static final String OPTIMISTIC_LOCK_VERSION = "MxObjectVersion";

	public static final String FILE_DOCUMENT = "System.FileDocument";

	public static final String FILE_DOCUMENT_NAME = "Name";
	public static final String FILE_DOCUMENT_SIZE = "Size";
	public static final String FILE_DOCUMENT_FILE_ID = "FileID";

	public static final String FILE_DOCUMENT_DELETE = "DeleteAfterDownload";
	public static final String FILE_DOCUMENT_CONTENT_ATTRIBUTE = "Contents";

	public static final String FILE_DOCUMENT_HAS_CONTENTS = "HasContents";

	/**
	 * These double-underscore names are separate strings from the plain FILE_DOCUMENT_NAME and
	 * cannot be swapped for it.
	 */
	public static final String FILE_DOCUMENT_FILE_NAME = "__FileName__";
	public static final String FILE_DOCUMENT_UUID = "__UUID__";

	public static final String PRIVATE_FILE_DOCUMENT = "System.PrivateFileDocument";

	public static final String UNREFERENCED_FILE = "System.UnreferencedFile";
	public static final String UNREFERENCED_FILE_FILE_KEY = "FileKey";
	public static final String UNREFERENCED_FILE_STATE = "State";
	public static final String UNREFERENCED_FILE_TRANSACTION_ID = "TransactionId";
	public static final String UNREFERENCED_FILE_XAS_INSTANCE = "System.UnreferencedFile_XASInstance";

	public static final String STATE = "System.State";

	public static final String BACKGROUND_JOB = "System.BackgroundJob";
	public static final String BACKGROUND_JOB_ID = "JobId";
	public static final String BACKGROUND_JOB_START_TIME = "StartTime";
	public static final String BACKGROUND_JOB_END_TIME = "EndTime";
	public static final String BACKGROUND_JOB_SUCCESSFUL = "Successful";
	public static final String BACKGROUND_JOB_RESULT = "Result";
	public static final String BACKGROUND_JOB_XAS_INSTANCE = "System.BackgroundJob_XASInstance";
	public static final String BACKGROUND_JOB_SESSION = "System.BackgroundJob_Session";

	public static final String XAS_INSTANCE = "System.XASInstance";
	public static final String XAS_INSTANCE_LASTUPDATE = "LastUpdate";
	public static final String XAS_INSTANCE_XASID = "XASId";

	/**
	 * This equals the text before MODULE_SEPARATOR in every qualified value in this class; for
	 * example, splitting "System.User" at '.' gives "System".
	 */
	public static final String SYSTEM_MODULE_NAME = "System";

	public static final String CLUSTER_MANAGER = "System.ClusterManager";

	public static final String SCHEDULED_EVENT_INFORMATION = "System.ScheduledEventInformation";
	public static final String SCHEDULED_EVENT_INFORMATION_DESCRIPTION = "Description";
	public static final String SCHEDULED_EVENT_INFORMATION_END_TIME = "EndTime";
	public static final String SCHEDULED_EVENT_INFORMATION_NAME = "Name";
	public static final String SCHEDULED_EVENT_INFORMATION_START_TIME = "StartTime";
	public static final String SCHEDULED_EVENT_INFORMATION_STATUS = "Status";
	/**
	 * These four constants hold single status words rather than attribute names, unlike the rest
	 * of this group.
	 */
	public static final String SCHEDULED_EVENT_INFORMATION_STATUS_RUNNING = "Running";
	public static final String SCHEDULED_EVENT_INFORMATION_STATUS_STOPPED = "Stopped";
	public static final String SCHEDULED_EVENT_INFORMATION_STATUS_COMPLETED = "Completed";
	public static final String SCHEDULED_EVENT_INFORMATION_STATUS_ERROR = "Error";
	public static final String SCHEDULED_EVENT_INFORMATION_XAS_INSTANCE = "System.ScheduledEventInformation_XASInstance";

	public static final String XML_DOCUMENT_FILE_DOCUMENT = "System.XMLDocument_FileDocument";

	public static final String LICENSE_INFORMATION = "System.LicenseInformation";
	public static final String USERLIMITATION_LICENSEINFORMATION = "System.UserLimitation_LicenseInformation";

	public static final String USER_LIMITATION = "System.UserLimitation";
	public static final String DEVICE_TYPE = "System.DeviceType";

	/**
	 * The constant names say FAILURE while the values say Error, so lookups must use the values
	 * shown.
	 */
	public static final String SYNCHRONIZATION_FAILURE_ENTITY = "System.SynchronizationError";
	public static final String SYNCHRONIZATION_FAILURE_REASON = "Reason";
	public static final String SYNCHRONIZATION_FAILURE_OBJECT_ID = "ObjectId";
	public static final String SYNCHRONIZATION_FAILURE_OBJECT_TYPE = "ObjectType";
	public static final String SYNCHRONIZATION_FAILURE_OBJECT_CONTENT = "ObjectContent";

	public static final String SYNCHRONIZATION_FAILURE_FILE_REFERENCE = "System.SynchronizationErrorFile_SynchronizationError";
	public static final String SYNCHRONIZATION_FAILURE_FILE_ENTITY = "System.SynchronizationErrorFile";

	public static final String OFFLINE_CREATED_GUIDS_ENTITY = "System.OfflineCreatedGuids";
	public static final String OFFLINE_CREATED_GUID = "Guid";

	public static final String OFFLINE_SYNCHRONIZATION_HISTORY_ENTITY = "System.OfflineSynchronizationHistory";
	public static final String OFFLINE_SYNCID = "SyncId";

	public static final String ERROR = "System.Error";
	public static final String ERROR_ERROR_TYPE = "ErrorType";
	public static final String ERROR_MESSAGE = "Message";
	public static final String ERROR_STACKTRACE = "Stacktrace";

	public static final String AUTOCOMMITENTRY = "System.AutoCommitEntry";
	public static final String AUTOCOMMITENTRY_SESSIONID = "SessionId";
	public static final String AUTOCOMMITENTRY_OBJECTID = "ObjectId";

	public static final String SOAP_FAULT = "System.SoapFault";
	public static final String SOAP_FAULT_CODE = "Code";
	public static final String SOAP_FAULT_REASON = "Reason";
	public static final String SOAP_FAULT_NODE = "Node";
	public static final String SOAP_FAULT_ROLE = "Role";
	public static final String SOAP_FAULT_DETAIL = "Detail";

	public static final String CHANGE_HASH_ENTITY = "System.ChangeHash";
	public static final String CHANGE_HASH_OBJECT_ID = "ObjectId";
	public static final String CHANGE_HASH_ATTRIBUTE = "Attribute";
	public static final String CHANGE_HASH = "Hash";
	public static final String CHANGE_HASH_SESSION = "System.ChangeHash_Session";

	/**
	 * This is a char, not a String; for example, "System.User".indexOf(MODULE_SEPARATOR) is 6,
	 * which splits the value into "System" and "User".
	 */
	public static final char MODULE_SEPARATOR = '.';

	/**
	 * Being private, it blocks instantiation, and final on the class blocks subclassing.
	 */
	private SystemModuleConstants() {
		// hide constructor
	}
}

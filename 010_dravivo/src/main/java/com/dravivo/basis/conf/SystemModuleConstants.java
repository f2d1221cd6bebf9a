/*
 * Names of the System module's model elements and their members, kept as string constants so code
 * can refer to them without spelling them out each time. Qualified names carry the module prefix,
 * as in "System.User", while member names such as "Name" or "Password" are bare and are meant to
 * be looked up under a qualified name. Names that join two elements with an underscore, such as
 * "System.User_Language", follow the same "System." prefix. The class only holds values: it cannot
 * be instantiated and keeps no state.
 */
package com.dravivo.basis.conf;

public final class SystemModuleConstants {

    /**
     * Each qualified name is the module name from SYSTEM_MODULE_NAME, then MODULE_SEPARATOR, then
     * the element name, so "System.User" splits at the first '.' into "System" and "User".
     */
    public static final String USER = "System.User";
    public static final String USER_ROLE = "System.UserRole";
    public static final String USER_ROLES = "System.UserRoles";

    /**
     * USER_NAME and USER_ROLE_NAME both hold "Name". A bare member name only identifies a value
     * together with the qualified name it is read from.
     */
    public static final String USER_NAME = "Name";
    public static final String USER_ROLE_MODEL_GUID = "ModelGUID";
    /**
     * This is the same string as USER_NAME. Comparing the two constants cannot tell a user's name
     * from a role's name.
     */
    public static final String USER_ROLE_NAME = "Name";
    public static final String USER_ROLE_DESCRIPTION = "Description";
    public static final String USER_PASSWORD = "Password";
    public static final String USER_LASTLOGIN = "LastLogin";
    public static final String USER_BLOCKED = "Blocked";
    public static final String USER_ACTIVE = "Active";
    public static final String USER_FAILEDLOGINS = "FailedLogins";
    public static final String USER_WEBSERVICEUSER = "WebServiceUser";
	
    public static final String LANGUAGE = "System.Language";
    public static final String LANGUAGE_CODE = "Code";
    public static final String LANGUAGE_DESCRIPTION = "Description";
    /**
     * The element name "User_Language" joins the names of LANGUAGE and USER with an underscore.
     * USER_TIMEZONE, SESSION_USER and the other "_" names below have the same form.
     */
    public static final String USER_LANGUAGE = "System.User_Language";

    public static final String TIMEZONE = "System.TimeZone";
    public static final String TIMEZONE_CODE = "Code";
    public static final String TIMEZONE_DESCRIPTION = "Description";
    public static final String TIMEZONE_RAWOFFSET = "RawOffset";
    public static final String USER_TIMEZONE = "System.User_TimeZone";
    /**
     * The "IsAnonymous" member sits in the time zone group but carries the USER_ prefix. Keep that
     * in mind when looking for it by group.
     */
    public static final String USER_ISANONYMOUS = "IsAnonymous";

    public static final String USERREPORTINFO = "System.UserReportInfo";
    public static final String USERREPORTINFO_USER = "System.UserReportInfo_User";
    public static final String USERREPORTINFO_USERTYPE = "UserType";
    public static final String USERREPORTINFO_HASH = "Hash";

    public static final String IMAGE = "System.Image";
    public static final String THUMBNAIL = "System.Thumbnail";
    public static final String THUMBNAIL_IMAGE = "System.Thumbnail_Image";
    
    /**
     * These are the only int constants in the class. Both are 120, so with the defaults the height
     * and width are equal.
     */
    public static final int IMAGE_DEFAULT_HEIGHT = 120;
    public static final int IMAGE_DEFAULT_WIDTH = 120;
    
    public static final String SESSION = "System.Session";
    public static final String SESSION_USER = "System.Session_User";
    public static final String SESSION_SESSIONID = "SessionId";
    public static final String SESSION_CSRFTOKEN = "CSRFToken";
    /**
     * SESSION_SESSIONID, SESSION_CSRFTOKEN and SESSION_READONLYHASHKEY are bare member names, not
     * values. The actual ids, tokens and keys are read under these names.
     */
    public static final String SESSION_READONLYHASHKEY = "ReadOnlyHashKey";
    public static final String SESSION_LONG_LIVED = "LongLived";
    public static final String SESSION_LASTACTIVE = "LastActive";
    public static final String SESSION_LAST_ACTION_EXECUTION = "LastActionExecution";

    /**
     * The element name is "grantableRoles", starting with a lower-case letter, while most other
     * qualified names here start with an upper-case one. Lookups need this exact spelling.
     */
    public static final String GRANTABLE_ROLES = "System.grantableRoles";

    /*
     * System attributes
     */
    public static final String CHANGED_BY = "System.changedBy";
    /**
     * CHANGED_BY and OWNER carry the "System." prefix, but CREATED_DATE and CHANGED_DATE below are
     * bare names. The two pairs cannot be handled by the same qualified-name logic.
     */
    public static final String OWNER = "System.owner";
    /**
     * "createdDate" and "changedDate" start with a lower-case letter, unlike the other bare member
     * names in this class.
     */
    public static final String CREATED_DATE = "createdDate";
    public static final String CHANGED_DATE = "changedDate";
    public static final String OPTIMISTIC_LOCK_VERSION = "MxObjectVersion";

    /**
     * File Document
     */
    public static final String FILE_DOCUMENT = "System.FileDocument";
    public static final String FILE_DOCUMENT_NAME = "Name";
    public static final String FILE_DOCUMENT_SIZE = "Size";
    public static final String FILE_DOCUMENT_FILE_ID = "FileID";
    /**
     * The constant name says DELETE, but the string is "DeleteAfterDownload". Code that builds
     * member names must use the string, not the constant's name.
     */
    public static final String FILE_DOCUMENT_DELETE = "DeleteAfterDownload";
    public static final String FILE_DOCUMENT_CONTENT_ATTRIBUTE = "Contents";
    public static final String FILE_DOCUMENT_HAS_CONTENTS = "HasContents";
    /**
     * FILE_DOCUMENT_FILE_NAME and FILE_DOCUMENT_UUID are wrapped in double underscores. They do
     * not follow the plain naming of the other file document members.
     */
    public static final String FILE_DOCUMENT_FILE_NAME = "__FileName__";
    public static final String FILE_DOCUMENT_UUID = "__UUID__";
    public static final String PRIVATE_FILE_DOCUMENT = "System.PrivateFileDocument";

    public static final String UNREFERENCED_FILE = "System.UnreferencedFile";
    public static final String UNREFERENCED_FILE_FILE_KEY = "FileKey";
    public static final String UNREFERENCED_FILE_STATE = "State";
    public static final String UNREFERENCED_FILE_TRANSACTION_ID = "TransactionId";
    /**
     * UNREFERENCED_FILE_XAS_INSTANCE and BACKGROUND_JOB_XAS_INSTANCE use the same "_XASInstance"
     * suffix. SCHEDULED_EVENT_INFORMATION_XAS_INSTANCE does too, so all three join their element
     * with XAS_INSTANCE.
     */
    public static final String UNREFERENCED_FILE_XAS_INSTANCE = "System.UnreferencedFile_XASInstance";
    
    public static final String STATE = "System.State";

    /*
     * BackgroundJob
     */
    public static final String BACKGROUND_JOB = "System.BackgroundJob";
    public static final String BACKGROUND_JOB_ID = "JobId";
    public static final String BACKGROUND_JOB_START_TIME = "StartTime";
    public static final String BACKGROUND_JOB_END_TIME = "EndTime";
    public static final String BACKGROUND_JOB_SUCCESSFUL = "Successful";
    public static final String BACKGROUND_JOB_RESULT = "Result";
    public static final String BACKGROUND_JOB_XAS_INSTANCE = "System.BackgroundJob_XASInstance";
    public static final String BACKGROUND_JOB_SESSION = "System.BackgroundJob_Session";
    
    /**
     * XAS Instance
     */
    public static final String XAS_INSTANCE = "System.XASInstance";
    public static final String XAS_INSTANCE_LASTUPDATE = "LastUpdate";
    public static final String XAS_INSTANCE_XASID = "XASId";
    /**
     * SYSTEM_MODULE_NAME is the same "System" that starts every qualified name in this class.
     * Changing it alone would leave the other constants with the old prefix.
     */
    public static final String SYSTEM_MODULE_NAME = "System";
    public static final String CLUSTER_MANAGER = "System.ClusterManager";

    /**
     * Scheduled Event Information
     */
    public static final String SCHEDULED_EVENT_INFORMATION = "System.ScheduledEventInformation";
    public static final String SCHEDULED_EVENT_INFORMATION_DESCRIPTION = "Description";
    public static final String SCHEDULED_EVENT_INFORMATION_END_TIME = "EndTime";
    public static final String SCHEDULED_EVENT_INFORMATION_NAME = "Name";
    public static final String SCHEDULED_EVENT_INFORMATION_START_TIME = "StartTime";
    public static final String SCHEDULED_EVENT_INFORMATION_STATUS = "Status";
    /**
     * These four constants are values for the "Status" member named just above, not member names.
     * Comparisons must use these exact strings, such as "Running" or "Error".
     */
    public static final String SCHEDULED_EVENT_INFORMATION_STATUS_RUNNING = "Running";
    public static final String SCHEDULED_EVENT_INFORMATION_STATUS_STOPPED = "Stopped";
    public static final String SCHEDULED_EVENT_INFORMATION_STATUS_COMPLETED = "Completed";
    public static final String SCHEDULED_EVENT_INFORMATION_STATUS_ERROR = "Error";
    public static final String SCHEDULED_EVENT_INFORMATION_XAS_INSTANCE = "System.ScheduledEventInformation_XASInstance";
    
    /** XML Document */
    public static final String XML_DOCUMENT_FILE_DOCUMENT = "System.XMLDocument_FileDocument";

    /**
     * LicensedFeature
     */
    public static final String LICENSE_INFORMATION = "System.LicenseInformation";
    /**
     * The underscore form puts USER_LIMITATION's name first and LICENSE_INFORMATION's second. This
     * constant is declared before both of them, which Java allows for static finals.
     */
    public static final String USERLIMITATION_LICENSEINFORMATION = "System.UserLimitation_LicenseInformation";
    public static final String USER_LIMITATION = "System.UserLimitation";
    public static final String DEVICE_TYPE = "System.DeviceType";
    
    /** Offline synchronization failure log constants. */
    public static final String SYNCHRONIZATION_FAILURE_ENTITY = "System.SynchronizationError";
    public static final String SYNCHRONIZATION_FAILURE_REASON = "Reason";
    public static final String SYNCHRONIZATION_FAILURE_OBJECT_ID = "ObjectId";
    public static final String SYNCHRONIZATION_FAILURE_OBJECT_TYPE = "ObjectType";
    public static final String SYNCHRONIZATION_FAILURE_OBJECT_CONTENT = "ObjectContent";
    /**
     * The underscore form names SYNCHRONIZATION_FAILURE_FILE_ENTITY first and
     * SYNCHRONIZATION_FAILURE_ENTITY second. This differs from the element-first order of the
     * other synchronization names above.
     */
    public static final String SYNCHRONIZATION_FAILURE_FILE_REFERENCE = "System.SynchronizationErrorFile_SynchronizationError";
    public static final String SYNCHRONIZATION_FAILURE_FILE_ENTITY = "System.SynchronizationErrorFile";

    /** Offline synchronization created ids constants. */
    public static final String OFFLINE_CREATED_GUIDS_ENTITY = "System.OfflineCreatedGuids";
    public static final String OFFLINE_CREATED_GUID = "Guid";

    /** Offline synchronization history constants. */
    public static final String OFFLINE_SYNCHRONIZATION_HISTORY_ENTITY = "System.OfflineSynchronizationHistory";
    public static final String OFFLINE_SYNCID = "SyncId";

    /** Error entity constants */
    public static final String ERROR = "System.Error";
    public static final String ERROR_ERROR_TYPE = "ErrorType";
    public static final String ERROR_MESSAGE = "Message";
    public static final String ERROR_STACKTRACE = "Stacktrace";
    
    /** AutoCommit entity constants */
	public static final String AUTOCOMMITENTRY = "System.AutoCommitEntry";
	public static final String AUTOCOMMITENTRY_SESSIONID = "SessionId";
	public static final String AUTOCOMMITENTRY_OBJECTID = "ObjectId";
	
	/** SoapFault entity constants */
	public static final String SOAP_FAULT = "System.SoapFault";
	public static final String SOAP_FAULT_CODE = "Code";
	public static final String SOAP_FAULT_REASON = "Reason";
	public static final String SOAP_FAULT_NODE = "Node";
	public static final String SOAP_FAULT_ROLE = "Role";
	public static final String SOAP_FAULT_DETAIL = "Detail";
    
    /**
     * This char is the '.' between the module and element parts of every qualified name here. For
     * example, splitting "System.Session_User" at it gives "System" and "Session_User".
     */
    public static final char MODULE_SEPARATOR = '.';
    
    /**
     * The class is also final, so it can neither be instantiated nor subclassed, and all members
     * are reached statically.
     */
    private SystemModuleConstants(){
        // Prevent instantiation
    }
}

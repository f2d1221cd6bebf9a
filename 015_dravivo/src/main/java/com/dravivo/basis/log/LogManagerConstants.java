/*
 * Collects short string labels, such as "Core" and "Profiler", as shared constants with no
 * behavior.
 */
package com.dravivo.basis.log;

/**
 * Abstract only blocks direct instantiation; unlike a final class it can still be subclassed. Its
 * constants are copied into callers at compile time.
 */
public abstract class LogManagerConstants {
	public static final String CACHING = "Caching";
	public static final String CORE = "Core";
	/**
	 * Several values differ from their constant names: CORE_ACTIONMANAGEMENT is "ActionManager",
	 * SCHEME_MANAGEMENT is "SchemeManager", PROFILING is "Profiler" and QUEUE is "TaskQueue", so
	 * go by the value.
	 */
	public static final String CORE_ACTIONMANAGEMENT = "ActionManager";
	public static final String OBJECT_MANAGEMENT = "ObjectManagement";
	public static final String MODELSTORE = "ModelStore";
	public static final String I18NPROCESSOR = "I18NProcessor";
	public static final String UTIL = "Util";
	public static final String SCHEME_MANAGEMENT = "SchemeManager";
	public static final String CONFIGURATION = "Configuration";
	public static final String CONNECTOR = "Connector";
	public static final String METERING = "Metering";
	public static final String MICROFLOW_ENGINE = "MicroflowEngine";
	public static final String MICROFLOW_DEBUGGER = "MicroflowDebugger";
	public static final String MICROFLOW_STRUCTURE_OPTIMIZER = "MicroflowStructureOptimizer";
	public static final String MODULE = "Module";
	public static final String WEBSERVICES = "WebServices";
	public static final String PROFILING = "Profiler";
	public static final String JSON = "JSON";
	public static final String FILE_DOCUMENT_SIZES_POPULATE_JOB = "FileDocumentSizesPopulateJob";
	public static final String QUEUE = "TaskQueue";
	public static final String MATERIALIZED_VIEW = "MaterializedView";

}

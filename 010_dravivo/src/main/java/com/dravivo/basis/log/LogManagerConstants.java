/*
 * Holds fixed string names for subsystems such as caching, the task queue, microflow and nanoflow
 * debugging, web services and JSON, so callers can share one spelling instead of repeating
 * literals.
 */
package com.dravivo.basis.log;

/**
 * The class is abstract although it has no abstract members, so it cannot be instantiated
 * directly. Several values differ from their field names: QUEUE is "TaskQueue", PROFILING is
 * "Profiler" and CORE_ACTIONMANAGEMENT is "ActionManager", so refer to the constant rather than
 * retyping it.
 */
public abstract class LogManagerConstants {
  public static final String OBJECT_MANAGEMENT = "ObjectManagement";
  public static final String CORE = "Core";
  public static final String CACHING = "Caching";
  public static final String QUEUE = "TaskQueue";
  public static final String MATERIALIZED_VIEW = "MaterializedView";
  public static final String CORE_ACTIONMANAGEMENT = "ActionManager";
  public static final String MODELSTORE = "ModelStore";
  public static final String I18NPROCESSOR = "I18NProcessor";
  public static final String UTIL = "Util";
  public static final String SCHEME_MANAGEMENT = "SchemeManager";
  public static final String CONFIGURATION = "Configuration";
  public static final String CONNECTOR = "Connector";
  public static final String MICROFLOW_ENGINE = "MicroflowEngine";
  public static final String MICROFLOW_DEBUGGER = "MicroflowDebugger";
  public static final String MICROFLOW_STRUCTURE_OPTIMIZER = "MicroflowStructureOptimizer";
  public static final String NANOFLOW_DEBUGGER = "NanoflowDebugger";
  public static final String MODULE = "Module";
  public static final String WEBSERVICES = "WebServices";
  public static final String PROFILING = "Profiler";
  public static final String JSON = "JSON";
  public static final String FILE_DOCUMENT_SIZES_POPULATE_JOB =
      "FileDocumentSizesPopulateJob";
}

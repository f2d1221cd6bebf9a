/*
 * String constants for the microflow engine, in three groups: capitalised action type names, lower
 * camel case keys for action input constants, and names of runtime variables. Values, not constant
 * names, are what get matched, so changing a value changes what must appear in the data it is
 * compared against. The optimizer in this package reads the ATTRIBUTE_NAME and
 * MICROFLOW_STRUCTURE_NAME keys from an action's inputConstants map, so those values must match
 * the keys stored there.
 */
package com.dravivo.modules.microflowengine.actions.impl;

public interface MicroflowActionConstants {
    /**
     * Each BACKGROUND_ constant pairs with the plain one above it but carries its own
     * Enqueue-prefixed value, so the two action types stay distinct when compared.
     */
    String JAVA_ACTION = "JavaAction";
    String BACKGROUND_JAVA_ACTION = "EnqueueJavaAction";

    String SUB_MICROFLOW = "SubMicroflow";
    String BACKGROUND_MICROFLOW = "EnqueueMicroflow";

    String DOWNLOAD_FILE = "DownloadFile";

    String SEND_TEXT_MESSAGE = "SendTextMessage";
    String SHOW_FORM = "ShowForm";
    String CLOSE_FORM = "CloseForm";
    String ADD_VALIDATION_FEEDBACK = "AddValidationFeedback";

    String CALL_WEBSERVICE = "CallWebservice";
    String IMPORT_XML = "ImportXML";

    String AGGREGATE = "Aggregate";
    /**
     * AGGREGATE and AGGREGATE_DATABASE are separate type strings, so a check against one never
     * matches the other.
     */
    String AGGREGATE_DATABASE = "AggregateUsingDatabase";
    String LIST_OPERATION = "ListOperation";
    String CHANGE_LIST = "ChangeList";

    String CREATE = "Create";
    String CREATE_AND_CHANGE = "CreateAndChange";
    String CHANGE = "Change";
    String COMMIT = "Commit";
    String DELETE = "Delete";
    String RETRIEVE_FROM_CACHE = "RetrieveFromCache";
    String RETRIEVE_BY_XPATH = "RetrieveByXPath";
    String CAST = "Cast";
    String ROLLBACK = "Rollback";

    String CREATE_OR_CHANGE_VARIABLE = "CreateOrChangeVariable";

    String GATEWAY = "Gateway";
    String LIST_LOOP_ITERATOR_VARIABLE_NAME = "ListLoopIteratorVariableName";
    String LOG_MESSAGE = "LogMessage";

    /* constants */
    String ACTION_NAME = "actionName";
    /**
     * Keys used to look up entries in an action's input constants; their values must match the
     * keys stored there exactly, including case.
     */
    String JAVA_ACTION_PARAMETERS = "javaActionParameters";
    String PARAMETER_MAPPING = "parameterMapping";
    String RETURN_TYPE = "returnType";
    /**
     * SOAP_REQUEST_INFO holds its own key string, distinct from WSDL_TARGET_NAMESPACE, so the two
     * constants can be told apart when used as map keys.
     */
    String SOAP_REQUEST_INFO = "soapRequestInfo";
    String WSDL_TARGET_NAMESPACE = "wsdlTargetNamespace";
    String RESULT_HANDLING = "resultHandling";
    String WSDL_FILE_NAME = "wsdlFileName";
    String PARAMETER_VARIABLE_NAME = "parameterVariableName";
    String RETURN_VALUE_MAPPING = "returnValueMapping";
    String USE_HTTP_AUTHENTICATION = "useHttpAuthentication";
    String MAPPING_IDENTIFIER = "mappingIdentifier";
    String AGGREGATE_FUNCTION = "aggregateFunction";
    /**
     * The optimizer reads this key from an AggregateAction and casts the result to String; an
     * empty value counts as eligible for optimization, any other value is resolved as a qualified
     * attribute name.
     */
    String ATTRIBUTE_NAME = "attributeName";
    String OBJECT_TYPE = "objectType";
    String XPATH_CONSTRAINT = "xpathConstraint";
    String CHANGE_LIST_ACTIONTYPE = "changeListActiontype";
    String EXPRESSION = "expression";
    String LIST_OPERATION_TYPE = "listOperationType";
    String COMMIT_TYPE = "commitType";
    String CHANGES = "changes";
    String REFRESH_IN_CLIENT = "refreshInClient";
    String FROM_CACHE = "fromCache";
    String META_OBJECT = "metaObject";
    String SORT = "sort";
    String SINGLE_OBJECT = "singleObject";
    String ASSOCIATION_NAME = "associationName";
    String LIMIT_EXPRESSION = "limitExpression";
    String OFFSET_EXPRESSION = "offsetExpression";
    String DATA_TYPE = "dataType";
    String VARIABLE_NAME = "variableName";
    String INITIAL_VALUE = "initialValue";
    String EXCLUSIVE_SPLIT_TYPE = "exclusiveSplitType";
    String RULE_EXPRESSION = "ruleExpression";
    /**
     * The optimizer reads this key from a LoopAction and passes the result to
     * getMicroflowStructure to walk the loop body.
     */
    String MICROFLOW_STRUCTURE_NAME = "microflowStructure";
    String LEVEL = "level";
    String NODE = "node";
    String INCLUDE_LATEST_STACKTRACE = "includeLatestStackTrace";

    /* variables */
    String GATEWAY_OUTPUT_VARIABLE_NAME = "$gatewayOutput";
    /**
     * These names carry no dollar sign, unlike the value of GATEWAY_OUTPUT_VARIABLE_NAME above.
     */
    String CURRENT_SESSION_VARIABLE_NAME = "currentSession";
    String CURRENT_USER_VARIABLE_NAME = "currentUser";
    String LATEST_ERROR = "latestError";
    String LATEST_SOAP_FAULT = "latestSoapFault";

}

package com.dravivo.integration.model.constants

/**
  * Constants specific to the system module of the Dravivo Platform.
  */
object SystemModuleConstants {
  /**
    * Qualified name of the system entity for file documents.
    */
  val FILE_DOCUMENT = "System.FileDocument"

  /**
    * Name of the file document attribute holding the file name.
    */
  val FILE_DOCUMENT_NAME = "Name"

  /**
   * Values with the "System." prefix are qualified entity or association names; unqualified values
   * such as "Uri" are attribute names, going by the constant names.
   */
  val HTTP_MESSAGE = "System.HttpMessage"
  val HTTP_REQUEST = "System.HttpRequest"
  val HTTP_RESPONSE = "System.HttpResponse"
  val HTTP_MESSAGE_HTTP_VERSION = "HttpVersion"
  val HTTP_REQUEST_URI = "Uri"
  val HTTP_HEADER = "System.HttpHeader"
  val HTTP_HEADER_KEY = "Key"
  val HTTP_HEADER_VALUE = "Value"
  val HTTP_HEADERS_ASSOCIATION = "System.HttpHeaders"
  val HTTP_MESSAGE_CONTENT = "Content"
  val HTTP_RESPONSE_STATUS_CODE = "StatusCode"
  val HTTP_RESPONSE_REASON_PHRASE = "ReasonPhrase"

  /**
   * "Count" is kept apart from the HTTP attributes by its ODATA_RESPONSE prefix.
   */
  val ODATA_RESPONSE = "System.ODataResponse"
  val ODATA_RESPONSE_COUNT = "Count"
}

/*
 * Data-storage runtime exception that takes only a message, passed straight to the base class.
 */
package com.dravivo.datastorage.exception

class LimitedXPathViolationException(message : String) extends DravivoDataStorageRuntimeException(message)

/*
 * Unchecked base for data-storage errors; None.orNull makes an omitted message or cause null.
 */
package com.dravivo.datastorage.exception

abstract class DravivoDataStorageRuntimeException(message : String = None.orNull, cause: Throwable = None.orNull) extends RuntimeException(message, cause)

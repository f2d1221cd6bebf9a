/*
 * Data-storage runtime exception that takes only a message and never a cause.
 */
package com.dravivo.datastorage.exception

class ConcurrentModificationException(message : String) extends DravivoDataStorageRuntimeException(message)

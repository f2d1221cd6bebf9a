package com.dravivo.datastorage.exception

/**
 * details is None when the violated constraint could not be traced to an object and its members.
 */
class UniqueConstraintViolationException(val message: String, val details: Option[UniqueConstraintViolationDetails])
  extends DravivoDataStorageRuntimeException(message)

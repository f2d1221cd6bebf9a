package com.dravivo.datastorage.exception

/**
 * An update found its row changed by someone else in the meantime.
 */
class UpdateConflictException(message: String) extends DravivoDataStorageRuntimeException(message)

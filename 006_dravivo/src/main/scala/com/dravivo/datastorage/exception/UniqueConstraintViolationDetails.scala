package com.dravivo.datastorage.exception

/**
 * The object whose store violated a unique constraint, and the members of that constraint.
 */
case class UniqueConstraintViolationDetails(objectName: String, objectId: Long, memberNames: Seq[String])

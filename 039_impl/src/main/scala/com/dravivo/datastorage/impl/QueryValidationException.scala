/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.dravivo.datastorage.impl

class QueryValidationException(message: String) extends RuntimeException(message)

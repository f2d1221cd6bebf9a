/*
 * Unchecked RuntimeException holding just a message; distinct from java.lang.SecurityException.
 */
package com.dravivo.datastorage.impl

class SecurityException(message: String) extends RuntimeException(message)

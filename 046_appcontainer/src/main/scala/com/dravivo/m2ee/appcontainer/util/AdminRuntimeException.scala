package com.dravivo.m2ee.appcontainer.util

/**
 * An admin action failure outside the checked AdminException; the admin handler answers with its result code.
 */
class AdminRuntimeException(message: String, val resultCode: Int) extends RuntimeException(message)

/*
 * Unsealed base for verification failures; it turns the optional cause into the Java cause, or
 * null when there is none.
 */
package com.dravivo.basis.util.license

class LicenseVerificationException(msg: String, ex: Option[Throwable] = None)
  extends RuntimeException(msg, ex.orNull)

/*
 * Wraps an AdminHandlerErrorCode as an AdminException, taking the message and code from it; absent
 * feedback reaches the parent as null, and the auxiliary constructors set the cause to null.
 */
package com.dravivo.m2ee.api

import org.json.JSONObject

class InfoAdminException(errorCode: AdminHandlerErrorCode,
                         throwable: Throwable,
                         feedback: Option[JSONObject],
) extends AdminException(errorCode.info, throwable, errorCode.code, feedback.orNull) {
  def this(errorCode: AdminHandlerErrorCode, feedback: JSONObject) {
    this(errorCode, null, Some(feedback))
  }

  def this(errorCode: AdminHandlerErrorCode) {
    this(errorCode, null, None)
  }

  def this(errorCode: AdminHandlerErrorCode, throwable: Throwable) {
    this(errorCode, throwable, None)
  }

  def info: String = errorCode.info

}

object InfoAdminException {
  /**
   * Pattern matches bind the error code's info text, which is None only if that text is null.
   */
  def unapply(e: InfoAdminException): Option[String] = Option(e.info)
}

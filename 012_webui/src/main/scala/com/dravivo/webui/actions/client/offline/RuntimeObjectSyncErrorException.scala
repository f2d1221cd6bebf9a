/*
 * Records a failed object sync for an identifier together with the exception behind it. The
 * exception is exposed as the cause, and the reason joins the messages from its cause chain.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.annotation.tailrec

final case class RuntimeObjectSyncErrorException(id: IDravivoIdentifier, reason: Exception) extends RuntimeObjectSyncFailure {
  override def getReason: String = buildErrorMessage(reason)

  override def getCause: Option[Exception] = Some(reason)

  private def buildErrorMessage(throwable: Throwable): String = {
    @tailrec
    def buildErrorMessageRec(throwable: Throwable, acc: List[String]): List[String] = {
      val errorMessage = throwable.getMessage
      val cause = throwable.getCause
      val updatedAcc =
        if (errorMessage != null)
          errorMessage :: acc
        else
          acc

      if (cause == null) {
        // no more exceptions in the exception stack -> stop the recursion
        updatedAcc
      } else {
        buildErrorMessageRec(cause, updatedAcc)
      }
    }

    val errorMessages = buildErrorMessageRec(throwable, Nil)
    // Messages are prepended while walking from outer to inner, so reversing restores outer-first
    // order: outer "A" caused by "B" yields "A\nB". Null messages are skipped.
    errorMessages.reverse.mkString("\n")
  }
}

package com.dravivo.integration.util

import com.dravivo.basis.value.DravivoValue

import scala.util.Using.Releasable

object ReleasableUtil {
  /** Releasing a result closes the stream of a binary value; other values hold nothing to release. */
  implicit object OptionOfDravivoValueIsReleasable extends Releasable[Option[DravivoValue]] {
    override def release(resource: Option[DravivoValue]): Unit = resource.foreach {
      case c: AutoCloseable => c.close()
      case _ =>
    }
  }
}

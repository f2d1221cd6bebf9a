package com.dravivo.modules

import java.util.Date

package object queue {
  implicit class RichDeadline(val deadline: scala.concurrent.duration.Deadline) extends AnyVal {
    /**
     * The deadline's time is taken as milliseconds since the epoch.
     */
    def toDate: Date = new Date(deadline.time.toMillis)
  }
}

package com.dravivo.modules

import java.util.Date

package object queue {
  implicit class RichDeadline(val deadline: scala.concurrent.duration.Deadline) extends AnyVal {
    /**
     * The deadline's remaining time is added to the current wall-clock time.
     */
    def toDate: Date = new Date(System.currentTimeMillis() + deadline.timeLeft.toMillis)
  }
}

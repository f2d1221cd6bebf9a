package com.dravivo.integration.util

import scala.reflect.ClassTag

object CastExtensions {
  implicit class SafeCast[A](val value: A) extends AnyVal {
    /** Some(value) when it is an instance of T, else None (also for null). */
    def as[T: ClassTag]: Option[T] = Option(value).collect { case t: T => t }
  }
}

package com.dravivo.configuration

import java.util.concurrent.TimeUnit

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

/** A component's settings: each one is registered by name with its type and initial value; the registry sets them. */
trait Configuration {
  import Configuration._

  private[configuration] val registeredParameters: mutable.Map[String, Parameter[_]] = mutable.LinkedHashMap.empty

  protected def register[T](name: String, tpe: Type[T], initialValue: T): Parameter[T] = {
    val parameter = new Parameter[T](name, tpe, initialValue)
    registeredParameters.synchronized(registeredParameters(name) = parameter)
    parameter
  }

  /** Sets each registered parameter that the map names; the others keep their value. */
  private[configuration] def applyConfig(config: Map[String, AnyRef]): Unit =
    registeredParameters.synchronized(registeredParameters.values.toList).foreach(p => config.get(p.name).foreach(p.set))
}

object Configuration {

  final class Parameter[T](val name: String, val tpe: Type[T], initialValue: T) {
    @volatile private var current: T = initialValue
    def value: T = current
    private[configuration] def set(raw: AnyRef): Unit = current = tpe.parse(name, raw)
    override def toString: String = s"$name=$current"
  }

  object Parameter {
    implicit class RichStringParameter(val parameter: Parameter[String]) extends AnyVal {
      def nonEmptyString: Option[String] = Option(parameter.value).filter(_.nonEmpty)
    }
  }

  trait Type[T] {
    /** Converts a configured value (as it came from JSON) for the setting `name`, or throws. */
    def parse(name: String, value: Any): T
  }

  private def invalid(name: String, value: Any, expected: String) =
    new IllegalArgumentException(s"Configuration setting '$name' should have $expected value, not '$value'")

  object StringType extends Type[String] {
    override def parse(name: String, value: Any): String = if (value == null) null else value.toString
  }

  object BooleanType extends Type[Boolean] {
    override def parse(name: String, value: Any): Boolean = value match {
      case b: java.lang.Boolean => b
      case s: String if s.trim.equalsIgnoreCase("true") => true
      case s: String if s.trim.equalsIgnoreCase("false") => false
      case _ => throw invalid(name, value, "a boolean")
    }
  }

  object IntType extends Type[Int] {
    override def parse(name: String, value: Any): Int = value match {
      case n: Number => n.intValue
      case s: String if s.trim.toIntOption.isDefined => s.trim.toInt
      case _ => throw invalid(name, value, "an integer")
    }
  }

  object LongType extends Type[Long] {
    override def parse(name: String, value: Any): Long = value match {
      case n: Number => n.longValue
      case s: String if s.trim.toLongOption.isDefined => s.trim.toLong
      case _ => throw invalid(name, value, "a long")
    }
  }

  /** A duration configured as a number in `unit`; a default that is already a duration stays as it is. */
  class DurationType(val unit: TimeUnit) extends Type[FiniteDuration] {
    override def parse(name: String, value: Any): FiniteDuration = value match {
      case d: FiniteDuration => d
      case _ => FiniteDuration(LongType.parse(name, value), unit)
    }
  }

  /** As a type itself it reads milliseconds. */
  object DurationType extends DurationType(TimeUnit.MILLISECONDS) {
    val Millis = new DurationType(TimeUnit.MILLISECONDS)
    val Seconds = new DurationType(TimeUnit.SECONDS)
    val Minutes = new DurationType(TimeUnit.MINUTES)
    val Days = new DurationType(TimeUnit.DAYS)
  }

  /** An optional setting: null or an empty string is None. */
  case class OptionOf[T](tpe: Type[T]) extends Type[Option[T]] {
    override def parse(name: String, value: Any): Option[T] = value match {
      case null | "" => None
      case v => Some(tpe.parse(name, v))
    }
  }
}

package com.dravivo.integration.util

import com.dravivo.basis.value.{DravivoValue, PrimitiveValue}
import com.dravivo.systemwideinterfaces.core.IDataType

import scala.util.{Success, Try}

object DravivoValueUtil {
  /** Parses the string as a value of the data type; no string gives no value. */
  def fromString(value: Option[String], dataType: IDataType): Try[Option[PrimitiveValue]] =
    Try(value.flatMap(s => Option(dataType.parseValueFromString(s)).flatMap(PrimitiveValue(_))))

  implicit class RichDravivoValue(val value: DravivoValue) extends AnyVal {
    def mkString: String = value.stringValue()
    def collect[B](pf: PartialFunction[DravivoValue, B]): Option[B] = pf.lift(value)
  }

  implicit class RichPrimitiveValue(val value: PrimitiveValue) extends AnyVal {
    /** The value as the data type: kept when it already fits, else parsed from its string form. */
    def to(dataType: IDataType): Try[Option[PrimitiveValue]] =
      if (dataType.checkTypeForValue(value.get())) Success(Some(value)) else fromString(Some(value.stringValue()), dataType)
  }

  implicit class RichOptionDravivoValue(val value: Option[DravivoValue]) extends AnyVal {
    def javaValue: AnyRef = value.map(_.get(): AnyRef).orNull
  }

  implicit class RichTryOptionDravivoValue(val value: Try[Option[DravivoValue]]) extends AnyVal {
    /** The raw value; a failure is thrown. */
    def javaValue: AnyRef = value.get.map(_.get(): AnyRef).orNull
  }
}

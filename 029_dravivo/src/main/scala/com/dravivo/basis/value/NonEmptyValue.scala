package com.dravivo.basis.value

/** Any value except `EmptyValue`/`null`. */
trait NonEmptyValue extends Any with DravivoValue {

  final def toOption: Option[NonEmptyValue] = Some(this)

}

object NonEmptyValue {

  /**
   * Unsupported input still throws from DravivoValue.apply rather than yielding None.
   */
  def apply(value: Any): Option[NonEmptyValue] = {
    DravivoValue(value).toOption
  }

  def unapply(value: DravivoValue): Option[NonEmptyValue] =
    value match {
      case notEmpty: NonEmptyValue => Some(notEmpty)
      case EmptyValue              => None
    }

}

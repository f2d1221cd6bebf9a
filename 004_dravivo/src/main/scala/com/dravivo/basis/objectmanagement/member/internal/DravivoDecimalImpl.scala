/*
 * Holds a decimal object member. Text becomes a java.math.BigDecimal, optionally rounded, and
 * values print back as plain text without trailing zeros. Both settings are functions called on
 * every parse, and copies keep the same functions.
 */
package com.dravivo.basis.objectmanagement.member.internal

import java.math.{BigDecimal => JBigDecimal, RoundingMode}

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.basis.objectmanagement.member.MemberInit
import com.dravivo.core.objectmanagement.member.DravivoDecimal
import com.dravivo.shared.util.DecimalUtils.roundDecimal
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive

object DravivoDecimalImpl {

  /**
   * A null virtual action name becomes None.
   */
  def fromMetaPrimitive(primitive: IMetaPrimitive,
                        validateSize: () => Boolean,
                        roundingMode: () => RoundingMode): DravivoDecimalImpl = {
    new DravivoDecimalImpl(primitive.getName, validateSize, roundingMode, Option(primitive.getVirtualActionName))
  }
}

class DravivoDecimalImpl private (impl: MemberInit[JBigDecimal],
                                 validateSize: () => Boolean,
                                 roundingMode: () => RoundingMode)
    extends DravivoObjectMemberImpl[JBigDecimal](impl)
    with DravivoDecimal {

  /**
   * By default size validation is on, so parsed values are rounded, and HALF_UP is used.
   */
  def this(name: String,
           validateSize: () => Boolean = () => true,
           roundingMode: () => RoundingMode = () => RoundingMode.HALF_UP,
           virtualActionName: Option[String] = None) =
    this(new MemberInit[JBigDecimal](name, virtualActionName), validateSize, roundingMode)

  override def parseInitialValueFromString(stringValue: String): Unit = {
    setInitialValue(getValueFromString(stringValue))
  }

  /**
   * Null or empty input gives null. Every comma becomes a dot, so "1,25" parses as 1.25. Text that
   * is not a decimal makes the BigDecimal constructor throw NumberFormatException.
   */
  override def getValueFromString(stringValue: String): JBigDecimal = {
    val decimalString = Option(stringValue).collect {
      case string if string.contains(",") => string.replace(",", ".")
      case string if string.nonEmpty      => string
    }

    decimalString
      .map(new JBigDecimal(_))
      .map(roundIfRequired).orNull
  }

  /**
   * Rounds through roundDecimal only while validateSize() returns true; otherwise the value is
   * returned unchanged.
   */
  private def roundIfRequired(decimal: JBigDecimal): JBigDecimal = {
    if (validateSize()) {
      roundDecimal(decimal, roundingMode()).get
    } else {
      decimal
    }
  }

  /**
   * A null value prints as an empty string. 1.500 prints as 1.5, and 1E+3 prints as 1000.
   */
  override def parseValueToString(context: IContext): String = {
    Option(getValue(context)) match {
      case Some(value) =>
        value.stripTrailingZeros.toPlainString // Strip trailing zeros, without scientific notation.
      case None => ""
    }
  }

  /**
   * The copy shares the validateSize and roundingMode functions with the original.
   */
  override protected def copyWithMemberInit(init: MemberInit[JBigDecimal]): DravivoDecimalImpl =
    new DravivoDecimalImpl(init, validateSize, roundingMode)
}

package com.dravivo.languages.expressions

import java.math.{MathContext, RoundingMode}
import java.text.DateFormat
import java.util.Locale

import com.dravivo.basis.value.DravivoValue
import com.dravivo.modelstorage.MxDateFormat
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object EvaluationContext {
  /**
   * This context is for expressions that need no runtime services. Every member except
   * customDateFormat throws DravivoRuntimeException, so using one fails at evaluation time.
   */
  val none: EvaluationContext = new EvaluationContext {
    // The return type Nothing lets this one helper serve as the result of every member, whatever
    // that member's type.
    private def fail(message: String): Nothing = throw new com.dravivo.systemwideinterfaces.DravivoRuntimeException(message)
    override def getContext: IContext = fail("No context defined")
    override def mathContext: MathContext = fail("No math context defined")
    override def roundingMode: RoundingMode = fail("No rounding mode defined")
    // This returns None instead of failing, because the trait defines None as the normal answer
    // when no custom format exists.
    override def customDateFormat(format: MxDateFormat): Option[DateFormat] = None
    override def getToken(name: String): DravivoValue = fail(s"Unknown token: $name")
    override def locale: Locale = fail("No locale defined")
    override def internationalize(value: String): String = fail("No internationalization defined")
    override def retrieveByPath(mxObject: IDravivoObject, path: String, entity: String): List[IDravivoObject] =
      fail("Retrieve over path not available")
  }
}

/**
  * Defines parameters for evaluating an expression: math contexts, date formats and tokens
  */
trait EvaluationContext {
  /**
    * The context within which the expression is executed
    */
  def getContext: IContext

  /**
    * The precision with which division should be calculated
    */
  def mathContext: MathContext

  /**
    * RoundingMode according to the Decimal.Round function definition
    * ROUND_HALF_UP: Round half up, as taught in school
    * Round half down: Basically like rounding half up, but with all the ups replaced by downs.
    * ROUND_HALF_EVEN:ounds to the nearest even number. For example, 1.5 ~~ 2, 2.5 ~~ 2, etc.
    */
  def roundingMode: RoundingMode

  /**
    * Retrieves a custom date and time format that was specified in Modeler, or `None` if there is no format for this name.
    *
    * @param format The [[MxDateFormat]]
    */
  def customDateFormat(format: MxDateFormat): Option[DateFormat]

  /**
    * Retrieves a token such as $currentUser or $currentObject
    */
  def getToken(name: String): DravivoValue

  /**
    * Returns the current Locale
    */
  def locale: Locale

  /**
    * Internationalizes the specified input string, by using it as key for the appropriate language dictionary.
    * If no translation can be found, the value will be returned as is.
    *
    * e.g. use en_US from de_DE:
    * de_DE.dict
    * <code>
    * just testing = gerade testen
    * </code>
    *
    * Result:
    * <code>
    * internationalize("just testing")
    * > just testing
    * </code>
    *
    * @param value The value that should be internationalized
    * @return The internationalized unicode string
    **/
  def internationalize(value: String): String

  /** Retrieves the objects of the given entity reachable from the given object over the given path */
  def retrieveByPath(mxObject: IDravivoObject, path: String, entity: String): List[IDravivoObject]

  def getDecimalFormatSymbols(locale: Locale): java.text.DecimalFormatSymbols = java.text.DecimalFormatSymbols.getInstance(locale)
}

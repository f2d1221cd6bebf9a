package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value.{ DravivoValue, EmptyValue }
import com.dravivo.model.domainmodels.ModelRangeType
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject }
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType

/**
 * The value must lie in the range that typeOfRange names (between min and max inclusive, greater
 * than (or equal to) min, smaller than (or equal to) max); an empty value passes, and so does a
 * bound that is empty.
 */
class RangeValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String, min: ValidationValue, max: ValidationValue, typeOfRange: ModelRangeType)
  extends DataValidation(metaPrimitive, i18nMessageKey) {
  // The range type by name, e.g. GREATER_THAN_OR_EQUAL_TO or GreaterThanOrEqualTo gives "greaterthanorequalto".
  private val rangeName = String.valueOf(typeOfRange).replace("_", "").toLowerCase

  override def getValidationType(): ValidationType = ValidationType.RANGE

  override def referencedValues: Seq[ValidationValue] = Seq(min, max)

  override def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean = {
    def against(bound: ValidationValue)(test: Int => Boolean) =
      DataValidation.compare(value, bound.evaluate(context, mxObject)).forall(test)
    value == EmptyValue || (rangeName match {
      case "between" => against(min)(_ >= 0) && against(max)(_ <= 0)
      case "greaterthan" => against(min)(_ > 0)
      case "greaterthanorequalto" => against(min)(_ >= 0)
      case "smallerthan" | "lessthan" => against(max)(_ < 0)
      case "smallerthanorequalto" | "lessthanorequalto" => against(max)(_ <= 0)
      case other => throw new IllegalStateException(s"Unknown range type: $other")
    })
  }
}

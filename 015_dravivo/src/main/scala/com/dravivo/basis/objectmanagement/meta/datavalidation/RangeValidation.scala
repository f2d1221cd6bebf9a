package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.basis.value.{ DravivoValue, EmptyValue }
import com.dravivo.model.domainmodels.ModelRangeType
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoObject }
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation.ValidationType

/**
 * The value must lie between min and max (inclusive), or be at least min, or at most max, as
 * typeOfRange says; an empty value passes, and so does a bound that is empty.
 */
class RangeValidation(metaPrimitive: MetaPrimitive, i18nMessageKey: String, min: ValidationValue, max: ValidationValue, typeOfRange: ModelRangeType)
  extends DataValidation(metaPrimitive, i18nMessageKey) {
  override def getValidationType(): ValidationType = ValidationType.RANGE

  override def referencedValues: Seq[ValidationValue] = typeOfRange match {
    case ModelRangeType.GREATERTHANOREQUALTO => Seq(min)
    case ModelRangeType.SMALLERTHANOREQUALTO => Seq(max)
    case _ => Seq(min, max)
  }

  override def isValidValue(context: IContext, mxObject: IDravivoObject, value: DravivoValue): Boolean = {
    def compareTo(bound: ValidationValue)(test: Int => Boolean) =
      DataValidation.compare(value, bound.evaluate(context, mxObject)).forall(test)
    value == EmptyValue || (typeOfRange match {
      case ModelRangeType.GREATERTHANOREQUALTO => compareTo(min)(_ >= 0)
      case ModelRangeType.SMALLERTHANOREQUALTO => compareTo(max)(_ <= 0)
      case _ => compareTo(min)(_ >= 0) && compareTo(max)(_ <= 0)
    })
  }
}

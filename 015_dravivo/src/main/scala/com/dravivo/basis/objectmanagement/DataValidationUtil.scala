/*
 * Enforces the data validations an object's meta object defines for one member name. Every
 * validation is tested, hash-string members by a special rule. Failed DataValidation instances
 * become localized messages through the core, and any message causes one exception that carries
 * them all.
 */
package com.dravivo.basis.objectmanagement

import java.util.function.Supplier

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.meta.datavalidation.{DataValidation, RequiredValidation}
import com.dravivo.core.objectmanagement.member.DravivoHashString
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberState
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation

import scala.jdk.CollectionConverters._

class DataValidationUtil(private[this] val core: InternalCore) {

  def validateObjectMember(context: IContext, mxObject: IDravivoObject, member: IDravivoObjectMember[_], newValue: Supplier[Object]): Unit = {
    // hash strings are only checked for being required, and only when changed or new
    def isInvalid(validation: IDataValidation) = {
      // The Supplier is invoked once for each non-hash-string validation, so the new value is
      // computed only when it is needed.
      if(validation.getMetaPrimitive().getType() != PrimitiveType.HashString) {
        !validation.isValid(context, mxObject, newValue.get())
      } else {
        val state = member.getState()
        (state == MemberState.CHANGED || mxObject.isNew) &&
          validation.isInstanceOf[RequiredValidation] && member.asInstanceOf[DravivoHashString].isEmpty
      }
    }

    val validationsOrNull = mxObject.getMetaObject.getDataValidationsByMember(member.getName)
    // A null list means the member has no validations, so nothing is checked.
    Option(validationsOrNull) foreach { validations =>
      val allValidations = validations.asScala
      val failedValidations = allValidations.filter(isInvalid(_)).toList
      // Failures of other IDataValidation types add no message, and if no failure yields a
      // message, nothing is thrown.
      val failureMessages: List[String] = failedValidations.collect{
        case dv: DataValidation =>
          core.getInternationalizedString(context, dv.i18nMessageKey())
      }

      // Two messages A and B produce the text "A; B".
      if(failureMessages.nonEmpty) throw new DataValidationRuntimeException(failureMessages.mkString("; "), failedValidations.asJava) // pass on all failed validations, not only those with a message
    }
  }
}

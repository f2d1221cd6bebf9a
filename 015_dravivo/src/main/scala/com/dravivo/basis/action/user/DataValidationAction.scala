/*
 * Validates a new object member by member. Objects that are not new pass at once. Each member of a
 * new object is checked under a sudo clone of the context. Failures are collected per field, and
 * any failure ends in one UserException that carries them all.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.DataValidationUtil
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserException, DataValidationRuntimeException => SysDataValidationRuntimeException}

class DataValidationAction(core: InternalCore) {

  def validate(context: IContext, parameters: Array[AnyRef]): Boolean = {

    // The first parameter must be an IDravivoObject; an empty array throws.
    val mxObject = parameters(0).asInstanceOf[IDravivoObject]
    // only new objects are validated here
    if (!mxObject.isNew) {
      true
    } else {

      // Members are read and validated through the sudo clone, not the caller's context.
      val sudoContext = context.createSudoClone()
      val validationUtil = new DataValidationUtil(core)
      val dvInfo = new DataValidationInfo(mxObject.getId.toLong)

      mxObject.getMembers(sudoContext).values forEach { member =>
        try {
          validationUtil.validateObjectMember(sudoContext, mxObject, member, () => member.getValue(sudoContext))
        } catch {
          // Catching per member lets the loop go on, so one failing field does not hide the
          // others.
          case ve: SysDataValidationRuntimeException =>
            dvInfo.addErrorField(member.getName, ve.getMessage, ve.getFailedValidations)
        }
      }

      if (dvInfo.errorFields.isEmpty) {
        true
      } else {
        // Reached only when at least one member failed validation.
        throw new UserException(dvInfo)
      }
    }
  }
}

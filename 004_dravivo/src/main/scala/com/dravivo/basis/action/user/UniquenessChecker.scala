package com.dravivo.basis.action.user

import java.util.Collections

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserException}
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

import scala.jdk.CollectionConverters._

/**
 * Before a commit, looks for another stored object of the entity that declares a unique rule's
 * member with the same value; each clash becomes an error field of a UserException.
 */
private[user] class UniquenessChecker(context: IContext, component: LocalComponent) {
  def check(mxObjects: List[IDravivoObject], entity: IMetaObject): Unit = {
    val sudoContext = context.createSudoClone
    val rules = entity.getDataValidations.asScala.collect { case uv: UniqueValidation => uv }
    mxObjects foreach { mxObject =>
      val dvInfo = new DataValidationInfo(mxObject.getId.toLong)
      rules foreach { uv =>
        val primitive = uv.getMetaPrimitive
        val value = mxObject.getValue[AnyRef](sudoContext, primitive.getName)
        if (value != null) {
          val xpath = s"//${primitive.getParent.getName}[${primitive.getName} = $$value][id != $$id]"
          val action = new RetrieveXPathAction(component.schemeManager, sudoContext, xpath,
            Map("value" -> value, "id" -> mxObject.getId), 1, 0, Seq.empty, 0, 0, false)
          if (!component.actionManager.executeSync(action, true).isEmpty)
            dvInfo.addErrorField(primitive.getName, component.core.getInternationalizedString(context, uv.i18nMessageKey()), Collections.singletonList(uv))
        }
      }
      if (!dvInfo.errorFields.isEmpty) throw new UserException(dvInfo)
    }
  }
}

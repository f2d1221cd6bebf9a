/*
 * Refuses a commit when another stored object of the same entity already holds an object's value
 * for a member under a unique validation. For each object and each UniqueValidation of the entity,
 * check builds an XPath query that excludes the object itself by id. It binds the member's value,
 * read through a sudo clone of the context, runs the query under that clone, and throws a
 * UserException for the first clash found.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, UserException}
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import java.util.Collections
import scala.jdk.CollectionConverters._

/**
 * Before a commit, looks for other stored objects of the entity that hold the same value for a
 * member with a unique validation, and refuses the commit with that validation's message.
 */
private[user] class UniquenessChecker(context: IContext, component: LocalComponent) {
  def check(objects: List[IDravivoObject], entity: IMetaObject): Unit = {
    val sudo = context.createSudoClone
    val validations = entity.getDataValidations.asScala.collect { case uv: UniqueValidation => uv }
    for (obj <- objects; uv <- validations) {
      val name = uv.getMetaPrimitive.getName
      // The doubled dollars leave the literal placeholders $value and $self in the query for
      // setVariable. One match is enough to refuse, so the amount is 1.
      val query = component.core.createXPathQuery(s"//${entity.getName}[$name = $$value][id != $$self]")
        .setVariable("self", obj.getId).setAmount(1)
      // Boxed numbers and booleans are unboxed before binding. Any other type, including null,
      // binds nothing, and known stays false, which skips the query for that member.
      val known = obj.getValue[AnyRef](sudo, name) match {
        case v: String => query.setVariable("value", v); true
        case v: java.lang.Integer => query.setVariable("value", v.intValue); true
        case v: java.lang.Long => query.setVariable("value", v.longValue); true
        case v: java.lang.Double => query.setVariable("value", v.doubleValue); true
        case v: java.lang.Boolean => query.setVariable("value", v.booleanValue); true
        case v: java.math.BigDecimal => query.setVariable("value", v); true
        case v: IDravivoIdentifier => query.setVariable("value", v); true
        case _ => false
      }
      if (known && !query.execute(sudo).isEmpty) {
        val dvInfo = new DataValidationInfo(obj.getId.toLong)
        // The error field is the member name, with the validation's message translated for the
        // caller's context, not the sudo one.
        dvInfo.addErrorField(name, component.core.getInternationalizedString(context, uv.i18nMessageKey()), Collections.singletonList(uv))
        throw new UserException(dvInfo)
      }
    }
  }
}

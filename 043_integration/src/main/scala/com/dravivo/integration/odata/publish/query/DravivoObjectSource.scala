/*
 * Wraps one IDravivoObject, read under a given context, as a Source for OData queries. Its id
 * becomes a LongValue, and members are looked up by name for content, read access and association
 * ids. Associated objects come back as Sources of the associated entity. Whether security is
 * checked depends on the project's model security level, which is read once when the instance is
 * built.
 */
package com.dravivo.integration.odata.publish.query

import com.dravivo.basis.value.{LongValue, PrimitiveValue}
import com.dravivo.core.objectmanagement.member.DravivoObjectReference
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.DataEntity
import com.dravivo.integration.util.DravivoObjectUtil._
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

case class DravivoObjectSource(integration:InternalIntegration, context: IContext, entity: DataEntity, dravivoObject:IDravivoObject) extends Source {

  /**
   * Computed at construction; under CHECKNOTHING every member counts as readable.
   */
  private val checkSecurity: Boolean = integration.projectStore.getSecurity.securityLevel != ModelSecurityLevel.CHECKNOTHING

  /**
   * A name the object has no member for counts as readable, so only existing members are checked
   * against the context.
   */
  override def hasReadAccess(memberName: String): Boolean = !checkSecurity || !dravivoObject.hasMember(memberName) || dravivoObject.getMember(context, memberName).hasReadAccess(context)

  override def toDravivoObjectSource = this

  override def id = LongValue.of(dravivoObject.getId.toLong)

  override def changedDate = if (hasChangedDate) Option(dravivoObject.getChangedDate(context)) else None

  override def content(memberName: String) = dravivoObject.getContent(integration.core, context, dravivoObject.getMember(context, memberName))

  override def associatedId(associationName: String): Option[PrimitiveValue] =
    // The cast means the name must denote a DravivoObjectReference member; a null reference value
    // becomes None instead of an id.
    Option(dravivoObject.getMember(context, associationName).asInstanceOf[DravivoObjectReference].getValue(context))
      .map(id => LongValue.of(id.toLong))

  override def associatedObjects(association: String, associatedEntity: DataEntity): Iterator[Source] = {
    val dravivoObjects = dravivoObject.associatedObjects(integration.core, context, association, associatedEntity.internalName)
    // Each object is wrapped as Right so Source.from can turn them into Sources of the associated
    // entity.
    Source.from(integration, context, dravivoObjects.map(x => Right(x)).iterator, associatedEntity)
  }

}

/*
 * Matches the shape of a resource key against the entity's key members. It then retrieves either
 * by object id or by an XPath query for at most one object.
 */
package com.dravivo.integration.data.odata.change

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.SimpleKey.{IntegerKey, StringKey}
import com.dravivo.integration.model.odata.{CompoundKey, DataAttribute, DataEntity, ResourceKey, SimpleKey}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

/**
 * Finds the object of an entity set that an OData resource key names, in the caller's context. A system-id key is
 * retrieved by id; attribute keys by an XPath whose key values are variables. None when nothing matches.
 */
class RetrieveResourceImpl(integration: InternalIntegration, logger: ILogNode) {

  def apply(context: IContext, entity: DataEntity, key: ResourceKey): Option[IDravivoObject] =
    (entity.keyMembers, key) match {
      // An id key accepts only an integer key. The object is kept only if its meta object is the
      // entity or one of its subclasses, so an id of another entity gives None.
      case (Left(_), IntegerKey(id)) =>
        Option(integration.core.retrieveId(context, integration.core.createDravivoIdentifier(id)))
          .filter(_.getMetaObject.isSubClassOf(entity.internalName))
      case (Right(Seq(attribute)), simple: SimpleKey) => byAttributes(context, entity, Seq(attribute -> simple))
      // Compound parts are matched to key attributes by exposed name. A part whose name matches no
      // attribute leaves fewer pairs than attributes, and the result is None.
      case (Right(attributes), CompoundKey(parts)) if parts.size == attributes.size =>
        val byName = parts.toList.map(p => p.name -> p.value).toMap
        val pairs = attributes.flatMap(a => byName.get(a.exposedName).map(a -> _))
        if (pairs.size == attributes.size) byAttributes(context, entity, pairs) else None
      case _ => None
    }

  private def byAttributes(context: IContext, entity: DataEntity, pairs: Seq[(DataAttribute, SimpleKey)]): Option[IDravivoObject] = {
    // Key values are bound as variables, not spliced into the text; e.g. two key attributes give
    // //Entity[A = $key0 and B = $key1].
    val xpath = pairs.indices.map(i => s"${pairs(i)._1.internalName} = $$key$i").mkString(s"//${entity.internalName}[", " and ", "]")
    logger.trace(s"Retrieving resource with '$xpath'.")
    val query = integration.core.createXPathQuery(xpath).setAmount(1)
    pairs.zipWithIndex.foreach {
      case ((_, IntegerKey(value)), i) => query.setVariable(s"key$i", value)
      case ((_, StringKey(value)), i) => query.setVariable(s"key$i", value)
    }
    query.execute(context).asScala.headOption
  }
}

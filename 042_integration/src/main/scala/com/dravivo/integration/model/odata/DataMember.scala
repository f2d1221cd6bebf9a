/*
 * Builds the members of a published OData entity from model definitions. The factory picks an
 * attribute, association or system-id wrapper by the model member's runtime class. Each member
 * decides read access per context, and takes its nillability and exposed name from its model.
 */
package com.dravivo.integration.model.odata

import com.dravivo.core.internal.ICore
import com.dravivo.integration.model.webservices._
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.{IMetaObject, IMetaPrimitive}

import scala.collection.immutable.Seq

trait DataMember extends ValidationDataType {
  def model: ModelDataMember

  def hasReadAccess(context: IContext): Boolean

  def isNillable = model.isNillable

  def exposedName: String = model.exposedName
}

trait DataPrimitive extends DataMember {

  def primitiveType: IMetaPrimitive.PrimitiveType

  def internalName: String
}

object DataMember {
  def apply(metaObject: IMetaObject,
            modelDataMember: ModelDataMember,
            enumerations: Seq[PublishedODataEnumeration],
            core: ICore): DataMember =
    // Only these three model subclasses are matched, so any other ModelDataMember raises a
    // MatchError here.
    modelDataMember match {
      case d: ModelDataAttribute => DataAttribute(d, metaObject, enumerations)
      case d: ModelDataAssociation => DataAssociation(d, metaObject, core)
      case d: ModelSystemIdDataAttribute => DataSystemId(d)
    }
}

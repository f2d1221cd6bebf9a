/*
 * Represents an object identifier as one Long, whose top 16 bits hold the entity id and whose low
 * 48 bits hold the object id, together with the object type name. Companion helpers build
 * identifiers through a SchemeManager, split and join the two id parts, and supply a numeric
 * ordering.
 */
package com.dravivo.basis.objectmanagement

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.beans.BeanProperty

/**
 * Equality and hashing depend only on id, so objectType and the attached object are ignored.
 */
case class DravivoIdentifier(id: Long, @BeanProperty objectType: String) extends IDravivoIdentifier {

  private var mxObject: Option[IDravivoObject] = None

  def this(id: Long, metaObject: MetaObject) = {
    this(id, metaObject.getName)
    // Runs after the primary constructor, and a mismatch throws IllegalArgumentException.
    require(metaObject.getId == DravivoIdentifier.getEntityId(id), s"Cannot construct DravivoIdentifier with id ${id} (entity id: ${DravivoIdentifier.getEntityId(id)}) and type ${metaObject} (entity id: ${metaObject.getId}). The entity ids have to match." )
  }
  override def getEntityId(): Short = DravivoIdentifier.getEntityId(id)

  /**
   * Returns null until setObject has been called.
   */
  override final def getObject(): IDravivoObject = mxObject.orNull

  override final def setObject(mxObject: IDravivoObject): Unit = {
    this.mxObject = Some(mxObject)
  }

  override def toLong(): Long = id

  override def toString(): String = s"[DravivoIdentifier:: id=${toLong} objectType=${getObjectType} entityID=${getEntityId}]"

  override def clone(): DravivoIdentifier = {
    // copy() rebuilds the instance from the constructor fields, so the clone has no attached
    // object.
    this.copy()
  }

  override def equals(obj: scala.Any): Boolean = {
    if (this eq obj.asInstanceOf[AnyRef])
      return true

    if (obj == null)
      return false

    obj match {
      case identifier: DravivoIdentifier => id == identifier.id
      case _ => false
    }
  }

  override def hashCode(): Int = {
    // Folds the high and low 32 bits together, the same way java.lang.Long.hashCode does.
    id.toInt ^ (id >>> 32).toInt
  }
}

object DravivoIdentifier {

  def of(id: Long, schemeManager: SchemeManager): DravivoIdentifier =
    new DravivoIdentifier(id, schemeManager.getMetaObject(id).getName)

  def of(guidString: String, schemeManager: SchemeManager): DravivoIdentifier = {
    import org.apache.commons.lang3.math.NumberUtils
    require(guidString != null && guidString.nonEmpty, "Global identifier should not be null or empty")
    require(NumberUtils.isCreatable(guidString), s"Global identifier should be a number (given value: ${guidString})")
    of(guidString.toLong, schemeManager)
  }

  /**
   * For entity 3 and object 5, getId yields (3 << 48) | 5 = 844424930131973, and getEntityId maps
   * that back to 3.
   */
  private val ObjectIdBits = 48
  private val ObjectIdMask = (1L << ObjectIdBits) - 1

  def getEntityId(id: Long): Short = (id >>> ObjectIdBits).asInstanceOf[Int].asInstanceOf[Short]

  private[objectmanagement]
  def getObjectId(id: Long): Long = ObjectIdMask & id

  /**
   * The mask drops object-id bits above bit 48, so they cannot overwrite the entity id.
   */
  private[basis]
  def getId(entityId: Short, objectId: Long): Long = (entityId.asInstanceOf[Int].asInstanceOf[Long] << ObjectIdBits) | getObjectId(objectId)

  object Implicits {
    implicit val ordering : Ordering[IDravivoIdentifier] = new Ordering[IDravivoIdentifier] {
      def compare(l: IDravivoIdentifier, r: IDravivoIdentifier): Int = {
        // Compares the raw ids as signed numbers, so identifiers are grouped by entity id first.
        java.lang.Long.compare(l.toLong, r.toLong)
      }
    }
  }
}

package com.dravivo.objectmanagement.meta.metamodel

import java.util
import java.util.Optional

import com.dravivo.systemwideinterfaces.core.meta.{IMetaObject, IMetaPrimitive}

/**
  * This interface exposes additional APIs on metamodel.IMetaObject.
  */
trait IMetaObjectExt extends IMetaObject {

  /**
    * Returns the origin of this object.
    *
    * @return A description of the origin. May be empty.
    */
  def getSource: Optional[IMetaObjectSource]

  /**
    * Returns the list of the remote primary key attributes.
    */
  def getRemotePrimaryKeyAttributes: util.List[_ <: IMetaPrimitive]

  /**
    * True when it is possible to retrieve an exact count for this object.
    *
    * @return true if it is possible to retrieve an exact count for this object.
    */
  def isCountable: Boolean

}

package com.dravivo.objectmanagement.meta.metamodel

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation
import com.dravivo.model.domainmodels.ModelNavigability

/**
 * Adds the database navigability of an association to the IMetaAssociation contract.
 */
trait IMetaAssociationExt extends IMetaAssociation {

  /**
    * Returns the database navigability for this association.
    *
    * Whether the association can be navigated
    * from both sides (default), or only from parent to child.
    */
  def getNavigability: ModelNavigability
}

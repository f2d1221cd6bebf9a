package com.dravivo.basis.connectionbus.requests.types

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * A get request keyed by Dravivo identifiers, added one at a time.
 */
trait IdentifierGetRequest extends GetRequest {

  def addIdentifier(identifier: IDravivoIdentifier): Unit

}

/*
 * A String member tied to an IMetaEnumeration; isValid asks, in a context, whether an identifier
 * is valid.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoEnum extends IDravivoObjectMember[String] {
  def getEnumeration(): IMetaEnumeration
  def isValid(context: IContext, identifier: String): java.lang.Boolean
}

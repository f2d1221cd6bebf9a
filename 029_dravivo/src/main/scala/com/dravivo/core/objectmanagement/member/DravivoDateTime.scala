/*
 * A java.util.Date member that also tells whether it should be localized.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoDateTime extends IDravivoObjectMember[java.util.Date] {
  def shouldLocalize(): Boolean
}

/*
 * A String member for hashed values: store an already hashed value, verify an unhashed one, read
 * the unhashed value, or ask whether it is empty.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoHashString extends IDravivoObjectMember[String] {
  def setHash(context: IContext, hashedValue: String): Unit
  def verifyValue(context: IContext, unhashedValue: String): Boolean
  def getUnhashedValue(context: IContext): String
  def isEmpty(): Boolean
}

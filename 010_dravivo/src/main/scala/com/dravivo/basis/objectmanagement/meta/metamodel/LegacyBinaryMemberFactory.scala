/*
 * Registers an immediately activated OSGi factory for Binary primitives, whose partial function
 * turns file-store binary primitives into DravivoBinaryImpl members built from the primitive's
 * name and virtual action name.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.basis.objectmanagement.member._
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import org.osgi.service.component.annotations.Component

@Component(immediate = true)
class LegacyBinaryMemberFactory extends ObjectMemberFactory {
  override val primitiveType = PrimitiveType.Binary
  override val createMember = LegacyBinaryMember.create
}

object LegacyBinaryMember {

  private[metamodel] val create: PartialFunction[IMetaPrimitive, DravivoObjectMember[_]] = {
    // Matches only FileStoreBinaryMetaPrimitive instances whose parent is not a subclass of
    // System.TestFileDocument; applying it to any other primitive throws MatchError.
    case mf: FileStoreBinaryMetaPrimitive if ! mf.getParent().isSubClassOf("System.TestFileDocument") =>
      new DravivoBinaryImpl(mf.getName, mf.getVirtualActionName)
  }

}

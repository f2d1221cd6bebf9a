/*
 * Registers an OSGi component for Binary primitives that creates the Contents member of
 * System.FileDocument subclasses. The member type depends on a system property check at creation
 * time: the file store implementation once the old file migration is done, otherwise the plain
 * binary implementation.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import com.dravivo.basis.connectionbus.SystemPropertyManager
import com.dravivo.basis.objectmanagement.member.{DravivoBinaryFileStoreImpl, DravivoBinaryImpl}
import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.filedocumentprocessor.OldFileMigration
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import org.osgi.service.component.annotations.{Activate, Component, Reference}

@Component(immediate = true)
class FileStoreBinaryMemberFactory @Activate()(
  @Reference systemPropertyManager: SystemPropertyManager
) extends ObjectMemberFactory {
  override val primitiveType: PrimitiveType = PrimitiveType.Binary
  override val createMember: PartialFunction[IMetaPrimitive, DravivoObjectMember[_]] =
    FileStoreBinaryMember.create(systemPropertyManager)
}

object FileStoreBinaryMember {

  private[metamodel] def create(systemPropertyManager: SystemPropertyManager): PartialFunction[IMetaPrimitive, DravivoObjectMember[_]] = {
    // The function is defined only for a MetaPrimitive named Contents whose parent is a
    // FileDocument subclass, so isDefinedAt is false for every other primitive.
    case primitive: MetaPrimitive if primitive.getParent.isSubClassOf("System.FileDocument") && primitive.getName == "Contents" =>
      // The file store member is only used once the old file migration has completed
      if (OldFileMigration.isMigrationDone(systemPropertyManager))
        // Name, HasContents and Size are passed only if the parent declares that primitive; a
        // parent without Size gets None.
        new DravivoBinaryFileStoreImpl(
          primitive,
          "__UUID__",
          Option(primitive.getParent.getMetaPrimitive("Name")).map(_ => "Name"),
          Option(primitive.getParent.getMetaPrimitive("HasContents")).map(_ => "HasContents"),
          Option(primitive.getParent.getMetaPrimitive("Size")).map(_ => "Size")
        )
      else
        new DravivoBinaryImpl(primitive.getName, primitive.getVirtualActionName)
  }
}

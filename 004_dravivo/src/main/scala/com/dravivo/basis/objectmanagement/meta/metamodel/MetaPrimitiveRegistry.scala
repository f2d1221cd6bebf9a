/*
 * Builds the object member that matches a meta-primitive's type by looking up a creator function
 * for that type. Decimal members get two suppliers, a constraint flag and a rounding mode. The
 * OSGi constructor reads these from runtime configuration and project settings; otherwise they
 * default to true and HALF_UP. Only the Binary entry is extensible: injected factories are tried
 * first, in the order they were added, before its default.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import java.math.RoundingMode
import java.util.concurrent.CopyOnWriteArrayList

import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry._
import com.dravivo.basis.objectmanagement.member._
import com.dravivo.basis.objectmanagement.member.internal.DravivoDecimalImpl
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import org.osgi.service.component.annotations.{Activate, Component, Reference, ReferenceCardinality}

@Component(service = Array(classOf[MetaPrimitiveRegistry]))
class MetaPrimitiveRegistry(
    constrainDecimalAttribute: () => Boolean      = () => true,
    roundingMode:              () => RoundingMode = () => RoundingMode.HALF_UP)
{

  /**
   * The settings are not read here; the lambdas are passed on, so each call to them reads the
   * configuration and project settings at that time.
   */
  @Activate def this(
      @Reference projectStore: ProjectModelStore,
      @Reference config: MxRuntimeConfiguration
  ) = this(
    constrainDecimalAttribute = () => config.constrainDecimalAttribute,
      roundingMode =
      () => projectStore.getProjectSettings.modelSettings().decimalRoundingMode()
  )

  def createDravivoObjectMember(metaPrimitive: IMetaPrimitive): DravivoObjectMember[_] = {
    val primitiveType = metaPrimitive.getType
    // A type with no entry in the map makes Map.apply throw NoSuchElementException.
    registeredPrimitives(primitiveType)(metaPrimitive)
  }

  /**
   * The Binary creator is a mutable ExtensibleCreator, so factories added later change what this
   * map produces.
   */
  private val registeredPrimitives: Map[PrimitiveType, MetaPrimitiveCreator] = Map(
    PrimitiveType.AutoNumber -> DravivoAutoNumberImpl.fromMetaPrimitive,
    PrimitiveType.Binary     -> new ExtensibleCreator(DravivoBinaryDatabaseImpl.fromMetaPrimitive),
    PrimitiveType.Boolean    -> DravivoBooleanImpl.fromMetaPrimitive,
    PrimitiveType.DateTime   -> DravivoDateTimeImpl.fromMetaPrimitive,
    PrimitiveType.Decimal    -> (DravivoDecimalImpl.fromMetaPrimitive(_, constrainDecimalAttribute, roundingMode)),
    PrimitiveType.Enum       -> DravivoEnumImpl.fromMetaPrimitive,
    PrimitiveType.Integer    -> DravivoIntegerImpl.fromMetaPrimitive,
    PrimitiveType.Long       -> DravivoLongImpl.fromMetaPrimitive,
    PrimitiveType.String     -> DravivoStringImpl.fromMetaPrimitive,
    PrimitiveType.HashString -> DravivoHashStringImpl.fromMetaPrimitive
  )

  @Reference(cardinality = ReferenceCardinality.MULTIPLE)
  def addObjectMemberFactory(factory: ObjectMemberFactory): Unit =
    // A factory is accepted only for Binary. A factory for any other registered type, or for an
    // unregistered type, throws.
    registeredPrimitives.get(factory.primitiveType) match {
      case Some(e: ExtensibleCreator) =>
        e.addFactory(factory)
      case Some(_) =>
        throw new DravivoRuntimeException(s"Primitive type cannot be extended: ${factory.primitiveType}")
      case None    =>
        throw new DravivoRuntimeException(s"Primitive type is not registered: ${factory.primitiveType}")
    }
}

object MetaPrimitiveRegistry {

  private type MetaPrimitiveCreator = IMetaPrimitive => DravivoObjectMember[_]

  private class ExtensibleCreator(default: MetaPrimitiveCreator) extends MetaPrimitiveCreator {
    /**
     * A copy-on-write list lets factories be added while apply is iterating; each iterator works
     * on a snapshot.
     */
    private val factories = new CopyOnWriteArrayList[ObjectMemberFactory]

    // The first factory that accepts the primitive wins; otherwise the default creator is used.
    def apply(metaPrimitive: IMetaPrimitive): DravivoObjectMember[_] = {
      val iterator = factories.iterator()
      var result: Option[DravivoObjectMember[_]] = None
      while (result.isEmpty && iterator.hasNext) {
        // lift gives None where a factory's partial function is undefined, so the loop moves on.
        // With two factories where only the second accepts, the result is the second's member.
        result = iterator.next().createMember.lift(metaPrimitive)
      }
      // The default runs when the list is empty or when no factory accepts.
      result.getOrElse(default(metaPrimitive))
    }

    private[metamodel] def addFactory(factory: ObjectMemberFactory): Unit = factories.add(factory)
  }
}

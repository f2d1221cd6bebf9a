/*
 * Builds a runtime object description for each meta object in the scheme and fills it with named
 * members: primitives made by the meta primitive registry, associations where the object is the
 * parent, and child-side associations owned by both sides. initializeObjectInstances must run
 * before getDravivoObjectsByName returns a map. It picks one accessibility checker from the
 * component's runtime configuration and shares it with every reference member it creates. Model
 * default values are applied to primitives, and date defaults go through asDate, which parses them
 * as UTC.
 */
package com.dravivo.basis.objectmanagement

import java.text.{ParseException, SimpleDateFormat}
import java.util
import java.util.Date

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.objectmanagement.member._
import com.dravivo.basis.objectmanagement.meta.metamodel.{MetaAssociation, MetaObject, MetaPrimitiveRegistry}
import com.dravivo.core.CoreRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner.BOTH
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType.{REFERENCE, REFERENCESET}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import scala.jdk.CollectionConverters._

@Component(service=Array(classOf[DravivoObjectFactory]))
class DravivoObjectFactory(scheme: => Scheme, metaPrimitiveRegistry: MetaPrimitiveRegistry) {
  private var dravivoObjectsByName: Map[String, DravivoObject] = _
  def getDravivoObjectsByName = dravivoObjectsByName

  @Activate
  def this(@Reference schemeFactory: SchemeFactory, @Reference metaPrimitiveRegistry: MetaPrimitiveRegistry) = {
    this(schemeFactory.scheme, metaPrimitiveRegistry)
  }

  def initializeObjectInstances(component: LocalComponent): Unit = {
    // Strict reference checks select the checker that also uses the connection bus; otherwise the
    // legacy checker uses only the core.
    val accessibilityChecker: AccessibilityChecker = if (component.runtimeConfiguration.strictReferenceChecks) new AccessibilityCheckerImpl(component.connectionBus, component.core) else new LegacyAccessibilityCheckerImpl(component.core)
    // This replaces the whole map. Until it runs, getDravivoObjectsByName returns null, and toMap
    // keeps the last object when two share a name.
    dravivoObjectsByName = scheme.getMetaobjects.asScala.map(metaObject => metaObject.getName -> createInstance(metaObject, component, accessibilityChecker)).toMap
  }

  private def createInstance(metaObject: MetaObject, component: LocalComponent, accessibilityChecker: AccessibilityChecker): DravivoObjectImpl = {
    require(metaObject != null, "Meta object should not be null")

    // The LinkedHashMap keeps insertion order: primitives, then parent associations, then child
    // associations owned by both sides. put overwrites on a repeated name, so a later association
    // replaces an earlier member with the same name.
    val attributes = new util.LinkedHashMap[String, DravivoObjectMember[_]]
    // The object is created around the still-empty map so that each member can be given it as its
    // parent while the map is filled.
    val result = new DravivoObjectImpl(metaObject, attributes, component)

    createMembers(metaObject, result, attributes, accessibilityChecker, component.runtimeConfiguration)

    result.setHasOwnerAttribute(metaObject.hasOwnerAttr)
    result.setHasChangedByAttribute(metaObject.hasChangedByAttr)
    result.setHasChangedDateAttribute(metaObject.hasChangedDateAttr)
    result.setHasCreatedDateAttribute(metaObject.hasCreatedDateAttr)

    result
  }

  private def createMembers(metaObject: MetaObject, parentObject: DravivoObject, attributes: util.Map[String, DravivoObjectMember[_]], accessibilityChecker: AccessibilityChecker, runtimeConfiguration: MxRuntimeConfiguration) = {
    metaObject.getMetaPrimitives
    metaObject.getMetaPrimitives.asScala.foreach(a => attributes.put(a.getName, createPrimitive(a, parentObject)))
    // On the parent side, the referenced type is the child's name and the owner passed on is the
    // parent meta object.
    metaObject.getMetaAssociationsParent.asScala.foreach(a => attributes.put(a.getName, createAssociation(a, parentObject, a.getChild.getName, accessibilityChecker, runtimeConfiguration, a.getParent)))
    // Child-side associations are added only when both sides own them; the referenced type is then
    // the parent's name and the owner is the child.
    metaObject.getMetaAssociationsChild.asScala.withFilter(a => a.getOwner == BOTH).foreach(a => attributes.put(a.getName, createAssociation(a, parentObject, a.getParent.getName, accessibilityChecker, runtimeConfiguration, a.getChild)))
  }

  private def createAssociation(metaAssociation: MetaAssociation, parentObject: DravivoObject, referenceType: String, accessibilityChecker: AccessibilityChecker, runtimeConfiguration: MxRuntimeConfiguration, owner: MetaObject): DravivoObjectMemberImpl[_ <: AnyRef] = {
    require(metaAssociation != null, "Association should not be null")
    require(metaAssociation.getType != null, "Association type should not be null")

    val association: DravivoObjectMemberImpl[_ <: AnyRef] = metaAssociation.getType match {
      case REFERENCE =>
        val name = metaAssociation.getName
        val isBoth = metaAssociation.getOwner == BOTH
        new DravivoObjectReferenceImpl(name, referenceType, isBoth, owner, accessibilityChecker, runtimeConfiguration.updateOriginalValuesReferringToDeletedObjects)
      // Reference sets receive the whole meta association, while single references get its name
      // and the both-owner flag unpacked.
      case REFERENCESET => new DravivoObjectReferenceSetImpl(metaAssociation, referenceType, accessibilityChecker, runtimeConfiguration.updateOriginalValuesReferringToDeletedObjects)
    }
    association.setParentObject(parentObject)
    association
  }

  private def createPrimitive(primitive: IMetaPrimitive, parentObject: DravivoObject) = {
    val result = createDravivoObjectMember(primitive, parentObject)
    val primitiveType = primitive.getType
    val defaultValue = primitive.getDefaultValue
    // Only stored and mapped values take a model default; other value types keep whatever state
    // the registry gave the member.
    if (primitive.getValueType == IMetaPrimitive.ValueType.StoredValue || primitive.getValueType == IMetaPrimitive.ValueType.MappedValue) {
      // A default containing "[%" is not applied here at all.
      if (!defaultValue.contains("[%")) {
        primitiveType match {
          case IMetaPrimitive.PrimitiveType.DateTime =>
            // asDate returns None for lengths other than 19, 16 or 10, so for example an empty
            // default leaves the date member unset.
            DravivoObjectFactory.asDate(defaultValue).foreach(result.asInstanceOf[DravivoDateTimeImpl].setInitialValue)
          // An empty String default becomes null rather than an empty string, and a non-empty
          // String default falls through to parsing.
          case IMetaPrimitive.PrimitiveType.String if defaultValue.isEmpty => result.asInstanceOf[DravivoStringImpl].setInitialValue(null)
          case IMetaPrimitive.PrimitiveType.HashString if defaultValue.nonEmpty => result.asInstanceOf[DravivoHashStringImpl].setInitialValue(defaultValue)
          // Case order matters: a non-empty HashString is caught by the case above, so only an
          // empty HashString lands here and gets no default.
          case t if t == IMetaPrimitive.PrimitiveType.Binary || t == IMetaPrimitive.PrimitiveType.AutoNumber || t == IMetaPrimitive.PrimitiveType.HashString => // no default value is applied for these types
          case _ => result.parseInitialValueFromString(defaultValue)
        }
      }
    }
    result
  }

  private def createDravivoObjectMember(primitive: IMetaPrimitive, parentObject: DravivoObject) = {
    // The registry chooses the member class; the casts in createPrimitive rely on it returning the
    // matching implementation for each primitive type.
    val result = metaPrimitiveRegistry.createDravivoObjectMember(primitive)
    result.setParentObject(parentObject)
    result
  }
}

object DravivoObjectFactory {
  /**
   * Creates DateTime from a String, according to Dravivo format
   * @param modelDateTime Dravivo DateTime formatted String
   * @throws CoreRuntimeException when conversion failed
   * @return converted java Date
   */
  def asDate(modelDateTime: String): Option[Date] = {
    // The format is chosen by length alone: 19 characters include seconds, 16 stop at minutes, and
    // 10 are date only.
    val pattern: Option[String] = modelDateTime.length match {
      case 19 => Some("yyyy-MM-dd HH:mm:ss")
      case 16 => Some("yyyy-MM-dd HH:mm")
      case 10 => Some("yyyy-MM-dd")
      case _ => None
    }
    pattern.map(pattern => {
      // A new SimpleDateFormat is made on each call because that class is not thread-safe to
      // share.
      val df = new SimpleDateFormat(pattern)
      // model date values are parsed as UTC
      df.setTimeZone(com.dravivo.util.timezone.TimeZoneUtil.utcTimeZone)
      try
        df.parse(modelDateTime)
      catch {
        // A value with a matching length but a bad layout throws, which aborts the whole
        // initializeObjectInstances run.
        case e: ParseException =>
          throw new CoreRuntimeException("Failed to parse date default value '" + modelDateTime + "'", e)
      }
    })
  }
}

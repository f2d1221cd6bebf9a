/*
 * Builds a JSON description of an object type's metadata for the web client: its name, whether it
 * is persistable, which lifecycle events need server handling, its visible superclasses and
 * subclasses, and one map of attributes covering primitives and associations. convert is the entry
 * point; it returns None when the context lacks metadata access and otherwise assembles the result
 * from the private helpers. Each helper applies the same access check to the members it exports.
 * Optional keys such as isRemoteFileEntity, maxObjectId, modelId, sync, readonly and defaultValue
 * are written only when they apply, so an absent key means the default.
 */
package com.dravivo.webui.jsonserialization

import java.math.MathContext

import com.dravivo.basis.action.Context
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.core.internal.ICore
import com.dravivo.model.domainmodels.ModelEventType
import com.dravivo.systemwideinterfaces.core.meta.{
  IMetaAssociation,
  IMetaObject,
  IMetaPrimitive
}
import spray.json._

object MetaObjectConverter {

  import ValueConverter._
  import XASJsonProtocol._

  /**
   * Shared by the object, primitive and association entries whenever model ids are exported.
   */
  private val ModelIdKey = "modelId"

  def convert(
      mc: MathContext,
      core: ICore,
      context: Context,
      metaObject: MetaObject,
      exportEnumOptions: Boolean,
      exportModelId: Boolean
  ): Option[JsObject] = {
    // Without metadata access nothing is emitted, not even a partial object.
    if (!metaObject.hasMetaDataAccess(context)) {
      None
    } else {
      // Nil serves as an empty collection for the later ++, so this key is present only when the
      // flag is true.
      val isRemoteFileEntity = if (metaObject.isRemoteFileEntity) {
        Map("isRemoteFileEntity" -> metaObject.isRemoteFileEntity.toJson)
      } else {
        Nil
      }
      val maxObjectId = if (metaObject.isPersistable) {
        Nil
      } else {
        // Non-persistable objects carry the highest identifier issued so far.
        Map(
          "maxObjectId" -> context.getSession.getComponent.connectionBus
            .maxIdentifier(metaObject.getId)
            .toString
            .toJson
        )
      }
      val modelId = if (exportModelId) {
        Map(ModelIdKey -> metaObject.getModelGUID.toString.toJson)
      } else {
        Map.empty
      }

      Option(
        JsObject(
          Map(
            "objectType" -> metaObject.getName.toJson,
            "persistable" -> metaObject.isPersistable.toJson,
            "needsReachableState" -> convertReachableState(metaObject).toJson,
            "properties" -> convertProperties(context, metaObject),
            "attributes" -> (convertPrimitives(
              mc,
              core,
              context,
              metaObject,
              exportEnumOptions,
              exportModelId
            ) ++
              convertAssociations(context, metaObject, exportModelId)).toJson
          ) ++ isRemoteFileEntity ++ maxObjectId ++ modelId
        )
      )
    }
  }

  /**
   * Each flag is true when the object or any of its generalizations has a handler for that event,
   * or when any of them has a virtual primitive. For example, a type whose only handler is on
   * COMMIT and which has no virtual primitive yields commit true and all others false; one virtual
   * primitive in a superclass makes all five true.
   */
  private def convertReachableState(metaObject: IMetaObject): Map[String, Boolean] = {
    import scala.jdk.CollectionConverters._

    val metaObjectWithGeneralizations = metaObject :: metaObject.getSuperObjects.asScala.toList
    val hasVirtualAttribute = metaObjectWithGeneralizations.exists(
      _.getMetaPrimitives.asScala.exists(_.isVirtual)
    )
    val eventHandlers =
      metaObjectWithGeneralizations
        .flatMap {
          // Only MetaObject instances carry a model entity with event handlers, so other
          // IMetaObject implementations add no handlers.
          case mxObject: MetaObject => Some(mxObject)
          case _ => None
        }
        .flatMap(x => x.getModelEntity.eventHandlers)

    Map(
      "create" -> ModelEventType.CREATE,
      "commit" -> ModelEventType.COMMIT,
      "rollback" -> ModelEventType.ROLLBACK,
      "delete" -> ModelEventType.DELETE
    ).view
      .mapValues(met => eventHandlers.exists(_.event == met) || hasVirtualAttribute)
      .toMap + ("retrieve" -> hasVirtualAttribute)
  }

  private def convertProperties(context: Context, metaObject: IMetaObject): JsObject = {
    import scala.jdk.CollectionConverters._

    // Related types the context cannot see are left out of the name lists.
    def getNames(metaObjects: Seq[IMetaObject]): Seq[String] =
      (for { so <- metaObjects if so.hasMetaDataAccess(context) } yield so.getName)

    JsObject(
      "superclasses" -> getNames(metaObject.getSuperObjects.asScala.toSeq).toJson,
      "subclasses" -> getNames(metaObject.getSubObjects.asScala.toSeq).toJson
    )
  }

  private def convertPrimitives(
      mc: MathContext,
      core: ICore,
      context: Context,
      metaObject: IMetaObject,
      exportEnumOptions: Boolean,
      exportModelId: Boolean
  ): Map[String, JsValue] = {
    import scala.jdk.CollectionConverters._

    metaObject.getMetaPrimitives.asScala
      .filter(_.hasMetaDataAccess(context))
      .map { primitive =>
        val primitivePart = primitive.getType match {
          case IMetaPrimitive.PrimitiveType.DateTime =>
            Map("localize" -> primitive.shouldLocalizeDate.toJson)
          case IMetaPrimitive.PrimitiveType.Enum =>
            // Either every option is sent with its caption translated for the current context, or
            // only the enumeration's name is sent.
            if (exportEnumOptions) {
              val enumOptions = for {
                ev <- primitive.getEnumValues.asScala
              } yield
                // Each option becomes a one-entry map, so the options serialize as an array of
                // single-key objects in enumeration order.
                Map(ev.getIdentifier -> core.getInternationalizedString(
                  context,
                  ev.getI18NCaptionKey
                ))
              Map("options" -> enumOptions.toJson)
            } else {
              Map("klass" -> primitive.getEnumeration.getName.toJson)
            }
          case _ =>
            Map.empty[String, JsValue]
        }
        val common = Map("type" -> primitive.getType().toString.toJson)
        val sync =
          if (isNotSyncable(metaObject, primitive)) {
            Map("sync" -> JsFalse)
          } else {
            Map.empty[String, JsValue]
          }
        val readonly =
          if (isReadOnlyAttribute(metaObject, primitive.getName, context)) {
            Map("readonly" -> JsTrue)
          } else {
            Map.empty[String, JsValue]
          }
        val modelId =
          if (exportModelId) {
            Map(ModelIdKey -> primitive.getModelGUID.toString.toJson)
          } else {
            Map.empty[String, JsValue]
          }
        val defaultValue =
          // Virtual primitives never get a default; a None from the conversion also leaves the key
          // out.
          if (!primitive.isVirtual()) {
            convertPrimitiveDefaultValue(mc, primitive).map(v => Map("defaultValue" -> v)).getOrElse(Map.empty[String, JsValue])
          } else {
            Map.empty[String, JsValue]
          }
        primitive.getName -> (common ++ sync ++ primitivePart ++ readonly ++ defaultValue ++ modelId).toJson
      }
      .toMap
  }

  private def convertAssociations(
      context: Context,
      metaObject: IMetaObject,
      exportModelId: Boolean
  ): Map[String, JsValue] = {
    import scala.jdk.CollectionConverters._

    metaObject.getMetaAssociationsParent.asScala
      .filter(_.hasMetaDataAccess(context))
      .map { mao =>
        val ref = mao.getType match {
          case IMetaAssociation.AssociationType.REFERENCE => "ObjectReference"
          case IMetaAssociation.AssociationType.REFERENCESET => "ObjectReferenceSet"
        }
        // When both sides own the association and this type is a subclass of the child end, the
        // other end is the parent, so klass names the parent.
        val klass = if (mao.getOwner == IMetaAssociation.AssociationOwner.BOTH && metaObject.isSubClassOf(mao.getChild)) {
          mao.getParent.getName
        } else {
          mao.getChild.getName
        }
        val common = Map("type" -> ref.toJson, "klass" -> klass.toJson)
        val sync =
          // matches needs the whole name to fit, so this catches any name beginning with
          // "System.".
          if (mao.getName.matches("System\\..*")) { Map("sync" -> JsFalse) }
          else { Map.empty[String, JsBoolean] }
        val assocOwner =
          if (mao.getOwner == IMetaAssociation.AssociationOwner.BOTH) {
            Map("both" -> JsTrue)
          } else {
            Map.empty[String, JsBoolean]
          }
        val readonly =
          // Write access is checked on the association's parent type, not on the object being
          // converted.
          if (isReadOnlyAttribute(mao.getParent, mao.getName, context)) {
            Map("readonly" -> JsTrue)
          } else {
            Map.empty[String, JsBoolean]
          }
        val modelId =
          if (exportModelId) {
            Map(ModelIdKey -> mao.getModelGUID.toString.toJson)
          } else {
            Map.empty[String, JsValue]
          }
        mao.getName -> (common ++ sync ++ assocOwner ++ readonly ++ modelId).toJson
      }
      .toMap
  }

  /**
   * Virtual, auto-number and hash-string values, the two timestamp names and protected
   * file-document fields are excluded from synchronisation.
   */
  private def isNotSyncable(metaObject: IMetaObject, primitive: IMetaPrimitive): Boolean = {
    primitive.isVirtual ||
    primitive.getType.equals(IMetaPrimitive.PrimitiveType.AutoNumber) ||
    primitive.getName.matches("changedDate|createdDate") ||
    isReadOnlyFileDocumentAttribute(metaObject, primitive) ||
    primitive.getType.equals(IMetaPrimitive.PrimitiveType.HashString)
  }

  private def isReadOnlyAttribute(
      metaObject: IMetaObject,
      member: String,
      context: Context
  ): Boolean = {
    import scala.jdk.CollectionConverters._

    val metaObjectAccesses = metaObject.getMetaObjectAccessesWithoutXPath(context).asScala ++ metaObject.getMetaObjectAccessesWithXPath(context).asScala
    // forall over no access rules is true, so a type with no rules reports every member as
    // read-only.
    metaObjectAccesses.forall(d => !d.providesWriteAccess(member))
  }

  private def isReadOnlyFileDocumentAttribute(
      metaObject: IMetaObject,
      primitive: IMetaPrimitive
  ): Boolean =
    // Only these exact names count, and only on file-document types.
    metaObject.isFileDocument &&
      primitive.getName.matches("HasContents|Contents|__UUID__|PublicThumbnailPath|Size")

}

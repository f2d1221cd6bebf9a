/*
 * Builds OData Atom entries and feeds for a published service from data entities and their
 * sources. For each entry it takes the attributes readable for the selection, then builds a key
 * path, a UTC "updated" timestamp, association links and typed properties, and records a
 * published-object metric. A feed wraps a lazily mapped iterator of entries, so entries are built
 * and metrics recorded only as the consumer iterates. Links can inline expanded associated objects
 * by calling back into feed or entry with a narrowed selection and the next expand level. An empty
 * key value or an empty non-nillable property raises a DravivoRuntimeException.
 */
package com.dravivo.integration.odata.publish.representation

import java.text.SimpleDateFormat
import java.util.Date

import com.dravivo.basis.value.{PrimitiveValue, StringValue}
import com.dravivo.integration.data.odata._
import com.dravivo.integration.data.odata.Property
import com.dravivo.integration.data.odata.query.{Expand, ODataQuery}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata._
import com.dravivo.integration.odata.publish.ODataPublishMetrics
import com.dravivo.integration.odata.publish.query.Source
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.util.timezone.TimeZoneUtil

class Representation(integration: InternalIntegration, service: PublishedODataService, context: IContext, metrics: ODataPublishMetrics, dataQuery: ODataQuery) {

  def entry(entity: DataEntity, source: Source,
        selection: List[String] = dataQuery.selection,
        expand: Expand = dataQuery.expand): Entry = {

    // Attributes are resolved under the request context, so access rules of the current context
    // decide what is rendered.
    val requiredMetaPrimitives = entity.getReadableAttributes(selection)(context)

    val hasFileDocumentContentsAttribute =
      entity.metaObject.isFileDocument && requiredMetaPrimitives.exists(a => a.internalName == "Contents")
    // A virtual attribute, or the Contents attribute of a file document, needs the object-backed
    // source.
    val needsMxObjectInstance = hasFileDocumentContentsAttribute || requiredMetaPrimitives.exists(a => a.metaPrimitive.isVirtual)

    // Use a DravivoObjectSource when virtual attributes or file document contents are required
    val newSource = if (needsMxObjectInstance) source.toDravivoObjectSource else source

    // The key is appended to the model path; for example, a single key value 42 gives path +
    // "(42)".
    val entryPath = entity.model.path + keyRepresentation(newSource)
    // A missing changed date falls back to the epoch instant rather than failing.
    val updatedDateString = handleDravivoDateTimeContent(newSource.changedDate)

    val link    = links(entryPath, entity, selection, expand, newSource)
    val filteredProperties = properties(entity, selection, newSource)

    // Counted once per entry built, keyed by the entity's model GUID.
    metrics.onObjectPublished(entity.metaObject.getModelGUID)
    Entry(entryPath, entity.model.qualifiedName, updatedDateString, link, filteredProperties.iterator)
  }

  def feed(entity: DataEntity, href: String, iterator: Iterator[Source], inlineCount: Option[Long], nextPageInfo: Option[(String, Long)], selection: List[String] = dataQuery.selection, expand: Expand = dataQuery.expand): Feed = {
    val updatedDateString = handleDravivoDateTimeContent(integration.getNewDate)
    // The map is lazy, so nothing is built or counted until the Feed's rows are consumed.
    val rows = iterator map (s => entry(entity, s, selection, expand))
    Feed(inlineCount, entity.model.path, href, updatedDateString, rows, nextPageInfo)
  }

  private def keyRepresentation(source: Source): String = {
    // Key members with content go Left as name/value pairs; members without content go Right as
    // bare names.
    val (validKeyMembers, invalidKeyMembers) = source.key partitionMap {
      case (name, Some(content)) => Left((name, content))
      case (name, None)          => Right(name)
    }

    if (invalidKeyMembers.nonEmpty) {
      // For two missing members a and b the message reads "attributes 'a', 'b' are empty"; for one
      // it names that single attribute.
      val attrDescription = if (invalidKeyMembers.size > 1)
        "attributes " + invalidKeyMembers.map(name => s"'$name'").mkString(", ") + " are"
      else
        s"attribute '${invalidKeyMembers.head}' is"

      throw new DravivoRuntimeException(s"Value for $attrDescription empty but this is not allowed.")
    }

    // A single-member key renders only its value, like "(42)"; several members render as
    // "(a=1,b=2)".
    val keyRepr = validKeyMembers match {
      case Seq((_, content))  => s"$content"
      case _                  => validKeyMembers map { case (name, value) => s"$name=$value" } mkString ","
    }

    s"($keyRepr)"
  }

  private def getAssociations(entity: DataEntity, selection: List[String]): Seq[(DataAssociation, FeedType.FeedType)] = {
    import AssociationOwner.{DEFAULT, BOTH}
    import AssociationType.REFERENCE
    import FeedType._

    // The entity counts as parent of an association when the meta object returns a non-null parent
    // for its name.
    def isParentOf(metaAssociation: IMetaAssociation) = Option(entity.metaObject.getMetaAssociationParent(metaAssociation.getName)).isDefined

    if (service.model.publishAssociations) {
      entity.getReadableAssociations(selection)(context)
        .filter(a => !isParentOf(a.metaAssociation) || a.hasReadAccess(context))
        .map(a => {
          // A reference owned by both sides, or a default-owned reference where this entity is
          // parent, points to one object and becomes an entry; all other cases are feeds.
          val feedType = (a.metaAssociation.getType, a.metaAssociation.getOwner) match {
            case (REFERENCE, BOTH)                                     => Entry
            case (REFERENCE, DEFAULT) if isParentOf(a.metaAssociation) => Entry
            case _                                                     => Feed
          }
          (a, feedType)
        })
    } else Seq()
  }

  private def getProperties(entity: DataEntity, selection: List[String], source: Source): IndexedSeq[(String, EdmType, Option[PrimitiveValue])] = {

    def id: IndexedSeq[(String, EdmType, Option[PrimitiveValue])] = {
      // The system id is exposed as Int64 only when the selection includes it.
      if (entity.hasFilteredSystemIdAttribute(selection)) {
        entity.systemIdAttributes map (i => (i.exposedName, EdmType.Int64, Some(source.id)))
      } else {
        Vector()
      }
    }

    def primitives: IndexedSeq[(String, EdmType, Option[PrimitiveValue])] = {
      // Returns either a StringValue (when enumeration) or the original content. Throws an exception when the enum-key is unknown.
      def getContent(dataAttribute: DataAttribute): Option[PrimitiveValue] = {
        val optPrimitiveValue = source.content(dataAttribute.internalName)
        (dataAttribute.valueType, optPrimitiveValue) match {
          // Enumerations are stored by key and rendered by their exposed name; an unknown key
          // raises an exception instead of being passed through.
          case (enum: EnumValue, Some(enumKey: StringValue)) =>
            // We did receive a key of the enum. Find and return the exposed value.
            val enumValueIdentifier = enumKey.value
            val optExposedName: Option[String] = enum.getExposedName(enumValueIdentifier)
            optExposedName match {
              case Some(exposedName) =>
                Some(StringValue.of(exposedName))
              case None =>
                throw new DravivoRuntimeException(s"'$enumValueIdentifier' is not a valid value of enumeration ${enum.enumerationName}")
            }
          case _ =>
            // No enum, just return the original content
            optPrimitiveValue
        }
      }

      val attributes = entity.getReadableAttributes(selection)(context)
      // Attributes the source can't read are dropped silently rather than rendered as empty.
      attributes collect {
        case attribute if source.hasReadAccess(attribute.internalName) =>
          (attribute.exposedName, getEdmType(attribute.metaPrimitive), getContent(attribute))
      }
    }

    def associations: IndexedSeq[(String, EdmType, Option[PrimitiveValue])] = {

      // When associations are published they appear as links instead, so here they are rendered as
      // Int64 id properties only when publishing is off.
      val associations = if(!service.model.publishAssociations) entity.getReadableAssociations(selection)(context) else IndexedSeq.empty
      associations collect {
        case association if source.hasReadAccess(association.internalName.toString) =>
          (association.exposedName, EdmType.Int64, source.associatedId(association.internalName.toString))
      }
    }

    // Property order is id first, then primitives, then association ids.
    id ++ primitives ++ associations
  }

  private def elementIsNillable(entity: DataEntity, memberName: String): Boolean = {
    // Looked up by exposed name, since getProperties returns exposed names.
    entity.members.exists(m => m.exposedName == memberName && m.isNillable)
  }

  private object FeedType extends Enumeration {
    type FeedType = Value
    /**
     * These values are placed into the link content type as "type=feed" or "type=entry".
     */
    val Feed = Value("feed")
    val Entry = Value("entry")
  }

  private def getEdmType(metaPrimitive: IMetaPrimitive): EdmType =
    // AutoNumber, Integer and Long all widen to Int64, while Enum and HashString are sent as
    // String.
    metaPrimitive.getType match {
      case PrimitiveType.AutoNumber   => EdmType.Int64
      case PrimitiveType.Binary       => EdmType.Binary
      case PrimitiveType.Boolean      => EdmType.Boolean
      case PrimitiveType.DateTime     => EdmType.DateTimeOffset
      case PrimitiveType.Decimal      => EdmType.Decimal
      case PrimitiveType.Enum         => EdmType.String
      case PrimitiveType.HashString   => EdmType.String
      case PrimitiveType.Integer      => EdmType.Int64
      case PrimitiveType.Long         => EdmType.Int64
      case PrimitiveType.String       => EdmType.String
    }

  private def handleDravivoDateTimeContent(date: Option[Date]): String = date match {
    case Some(d) => handleDravivoDateTimeContent(d)
    case None    => handleDravivoDateTimeContent(new Date(0))
  }

  private def handleDravivoDateTimeContent(date: Date): String = {
    val dateFormatString = DateUtils.YYYY_MM_DD_T_HH_MM_SS_SSS_Z
    // A new formatter is created on each call, so no formatter state is shared between calls.
    val format = DateUtils.createSimpleDateFormat(dateFormatString)
    format.setTimeZone(TimeZoneUtil.utcTimeZone)
    format format date
  }

  private def properties(entity: DataEntity, selection: List[String], source: Source): IndexedSeq[Property] = {
    // A missing value is allowed only for nillable members; any other missing value aborts the
    // whole entry.
    getProperties(entity, selection, source) map {
      case (name, edmType, Some(value)) => Property(edmType, Some(value), name)
      case (name, edmType, None) if elementIsNillable(entity, name) => Property(edmType, None, name)
      case (name, _, _) => throw new DravivoRuntimeException(s"Value for attribute '$name' is empty but this is not allowed.")
    }
  }

  /**
   * Produces one link per readable association, with inline content only for associations named in
   * the expand steps.
   */
  private def links(parentPath: String, entity: DataEntity, selection: List[String], expand: Expand, source: Source): Iterator[Link] = {
    getAssociations(entity, selection).collect {
      case (dataAssociation, feedType) if source.hasReadAccess(dataAssociation.internalName.toString) =>
        val exposedName = dataAssociation.exposedName
        val rel         = s"http://schemas.microsoft.com/ado/2007/08/dataservices/related/$exposedName"
        val contentType = s"application/atom+xml;type=$feedType"
        val href        = s"$parentPath/$exposedName"
        // collectFirst uses the first expand step matching this association; the inner Option is
        // flattened so both no match and no objects yield no inline content.
        val inline: Option[Either[Feed, Entry]] = expand.steps.collectFirst {
          case (association, associatedEntity, expandFurther) if association == dataAssociation =>

            // Selections under the association are re-rooted; for example, if association.path
            // were "Orders/", then "Orders/Amount" becomes "Amount" and unrelated paths are
            // dropped.
            val subSelection = selection collect {
              case sub if sub.startsWith(association.path) => sub.drop(association.path.length)
            }

            val iterator = source.associatedObjects(dataAssociation.internalName.toString, associatedEntity)
            // When there are no associated objects, the link has no inline content.
            if(iterator.nonEmpty)
              if(feedType == FeedType.Feed)
          	    Some(Left(feed(associatedEntity, href, iterator.iterator, None, None, subSelection, expandFurther)))
              else
                // For an entry link only the first associated object is rendered.
                Some(Right(entry(associatedEntity, iterator.next(), subSelection, expandFurther)))
            else None
        }.flatten
        Link(rel, Some(contentType), Some(exposedName), href, inline)
    }.iterator
  }
}

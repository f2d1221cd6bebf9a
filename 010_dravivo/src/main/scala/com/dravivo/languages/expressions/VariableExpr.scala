/*
 * Evaluates a variable path expression such as $order/Order_Customer/Customer/Name. The variable's
 * value (or the current user) becomes a starting object, association/target pairs are walked from
 * it, and an optional final segment reads a member. Each intermediate step is a PathResult case: a
 * single object, a list, an empty object or a plain member value. Each case decides how it reacts
 * to further traversal or member lookup. Failures travel as Left strings through the whole walk
 * and become an ExpressionException only in evaluateExpression.
 */
package com.dravivo.languages.expressions

import cats.implicits._
import com.dravivo.basis.value._
import com.dravivo.core.objectmanagement.member.DravivoEnum
import com.dravivo.languages.expressions.VariableExpr._
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

import scala.collection.Map

case class VariableExpr(variableName: String, pathSegments: List[String])(start: SourceRef) extends Expr(start) {

  override def evaluateExpression(context: EvaluationContext,
                                  microflowVariables: Map[String, DravivoValue]): DravivoValue =
    // A Left message is thrown with this expression's source position, and a Right is unwrapped to
    // its DravivoValue, so callers never see the Either.
    doEvaluate(context, microflowVariables).fold(
      error => throw new ExpressionException(start, error),
      legacyValue => legacyValue.value
    )

  private[expressions] def doEvaluate(context: EvaluationContext,
                                      microflowVariables: Map[String, DravivoValue]): Result = {
    val value = getValue(context, microflowVariables)
    // An empty variable short-circuits before any path is walked, so $missing/A/B yields an empty
    // value rather than an error.
    if (EmptyValue == value) {
      MemberValue(value).asRight
    } else if (pathSegments.isEmpty) {
      MemberValue(value).asRight
    } else {
      toObject(value) match {
        case Right(startObject) =>
          resolvePath(context, SingleObject(startObject), pathSegments)
        case Left(error) =>
          s"Cannot resolve path '$pathSegments': $error".asLeft
      }
    }
  }

  /**
   * For example, variableName "order" with segments [Assoc, Target, Name] prints as
   * $order/Assoc/Target/Name.
   */
  override def toString: String = (variableName :: pathSegments).mkString("$", "/", "")

  private def getValue(context: EvaluationContext, microflowVariables: Map[String, DravivoValue]): DravivoValue =
    // The name currentUser matches case-insensitively and wins over a microflow variable of the
    // same name. Any other unknown name falls back to EmptyValue.
    if (variableName.equalsIgnoreCase("currentUser")) {
      val currentUser = context.getContext.getCurrentUserObject
      ObjectValue(currentUser)
    } else {
      microflowVariables.getOrElse(variableName, EmptyValue)
    }

  private def resolvePath(context: EvaluationContext,
                          start: PathResult,
                          pathSegments: List[String]): Result = {
    // Segments are consumed two at a time as association and target, and a single leftover segment
    // is a member name. For [A, T, Name], the pair (A, T) is traversed and then Name is read. An
    // even count ends at Nil and returns the reached object or list itself.
    pathSegments match {
      case Nil =>
        start.asRight
      case memberName :: Nil =>
        start.resolveMember(memberName)(context.getContext)
      case association :: target :: rest =>
        for {
          _ <- checkIsTraversable(start, association, target)
          newStart <- resolvePathSegment(context, start, association, target)
          result <- resolvePath(context, newStart, rest)
        } yield result
    }
  }

  /**
   * The association is checked on the current meta object before traversal. If it is defined with
   * this type as parent, traversal is allowed even when it also exists as child. If it exists only
   * on the child side, traversal is rejected. A MemberValue has no meta object, so it fails here.
   */
  private def checkIsTraversable(start: PathResult, association: String, target: String): Either[String, _] = {
    for {
      metaObject <- Either.fromOption(
        start.getMetaObject,
        s"Cannot determine MetaObject of '$start' while checking if '$association' can be traversed in the direction of '$target'."
      )
      hasParent = metaObject.getMetaAssociationParent(association) != null
      hasChild = metaObject.getMetaAssociationChild(association) != null
      result <- if (hasParent) {
        ().asRight
      } else if (hasChild) {
        (s"Cannot traverse the association '$association' in the direction of '$target': " +
          s"Traversing is only allowed from 'parent' to 'child'.").asLeft
      } else {
        s"Cannot find association '$association' on MetaObject '$metaObject'.".asLeft
      }
    } yield result
  }

  /**
   * This keeps an empty start flowing through the path. A to-one reference yields another
   * EmptyObject of the target type, and any other association yields an empty list.
   */
  private def getEmptyAssociatedResult(metaObject: IMetaObject,
                                       association: String): Either[String, PathResult] =
    resolveTargetType(metaObject, association)
      .map { targetType =>
        if (isReferenceToOne(metaObject, association)) {
          EmptyObject(targetType)
        } else {
          ObjectList(targetType, Nil)
        }
      }

  private def resolvePathSegment(context: EvaluationContext,
                                 start: PathResult,
                                 association: String,
                                 target: String): Either[String, PathResult] = {
    // For lists, the associated objects of every element are concatenated in element order. The
    // list's type becomes the association's target type.
    start match {
      case EmptyObject(metaObject) =>
        getEmptyAssociatedResult(metaObject, association)
      case SingleObject(dravivoObject) =>
        getAssociatedObjects(context, dravivoObject, association, target)
      case ObjectList(metaObject, dravivoObjects) =>
        resolveTargetType(metaObject, association)
          .map(
            targetType =>
              ObjectList(targetType, dravivoObjects.flatMap(context.retrieveByPath(_, association, target)))
          )
      case MemberValue(value) =>
        s"Cannot resolve association '$association' on member value $value.".asLeft
    }
  }

  /**
   * An association counts as to-one only when it is found on the parent side with type REFERENCE.
   * Every other association is treated as producing a list.
   */
  private def isReferenceToOne(metaObject: IMetaObject, association: String): Boolean =
    Option(metaObject.getMetaAssociationParent(association))
      .exists(_.getType == AssociationType.REFERENCE)

  /**
   * The target type is the far end of the association: the child when it is found as parent, or
   * the parent when found as child. The parent lookup is tried first.
   */
  private def resolveTargetType(metaObject: IMetaObject,
                                association: String): Either[String, IMetaObject] =
    (Option(metaObject.getMetaAssociationParent(association)),
     Option(metaObject.getMetaAssociationChild(association))) match {
      case (Some(assocOnParent), _) =>
        assocOnParent.getChild.asRight
      case (_, Some(assocOnChild)) =>
        assocOnChild.getParent.asRight
      case _ =>
        s"There is no association '$association' on '${metaObject.getName}'.".asLeft
    }

  private def getAssociatedObjects(context: EvaluationContext,
                                   dravivoObject: IDravivoObject,
                                   association: String,
                                   target: String): Either[String, PathResult] = {
    val associatedObjects = context.retrieveByPath(dravivoObject, association, target)
    resolveTargetType(dravivoObject.getMetaObject, association).map { metaObject =>
      if (isReferenceToOne(dravivoObject.getMetaObject, association)) {
        // For a to-one reference, no retrieved object gives an EmptyObject of the target type.
        // Otherwise only the first retrieved object is kept.
        associatedObjects.headOption.fold[PathResult](EmptyObject(metaObject))(SingleObject)
      } else {
        ObjectList(metaObject, associatedObjects)
      }
    }
  }

  /**
   * Lists and reference sets start traversal from their first element. An empty list or set falls
   * through to the error case, like any non-object value.
   */
  private def toObject(variableValue: DravivoValue): Either[String, IDravivoObject] =
    variableValue match {
      case ObjectValue(dravivoObject) => dravivoObject.asRight
      case IdentifierValue(guid) => guid.getObject.asRight
      case list: ListValue if !list.value.isEmpty => list.value.get(0).asRight
      case refSet: RefSetValue if !refSet.value.isEmpty => refSet.value.get(0).getObject.asRight
      case unsupported => s"Variable '$variableName' ($unsupported) must refer to an object.".asLeft
    }

}

object VariableExpr {
  private type Result = Either[String, PathResult]

  /**
   * Every case exposes its value, its meta object when one is known, and its own rule for reading
   * a member as the last path segment.
   */
  sealed private[expressions] trait PathResult {
    def value: DravivoValue

    def getMetaObject: Option[IMetaObject]

    def resolveMember(memberName: String)(implicit context: com.dravivo.systemwideinterfaces.core.IContext): Either[String, MemberValue]
  }

  final private[expressions] case class ObjectList(metaObject: IMetaObject, list: List[IDravivoObject])
      extends PathResult {
    override def value: DravivoValue = ListValue(list)

    override def getMetaObject: Option[IMetaObject] = Option(metaObject)

    override def resolveMember(
        memberName: String)(implicit context: com.dravivo.systemwideinterfaces.core.IContext): Either[String, MemberValue] =
      // Member access on a list is always an error; the path must end at a single or empty object
      // to read a member.
      s"Cannot resolve members on a list of objects ('$memberName').".asLeft
  }

  final private[expressions] case class SingleObject(dravivoObject: IDravivoObject) extends PathResult {
    override def value: DravivoValue = ObjectValue(dravivoObject)

    override def getMetaObject: Option[IMetaObject] = Option(dravivoObject.getMetaObject)

    override def resolveMember(memberName: String)(implicit context: com.dravivo.systemwideinterfaces.core.IContext): Either[String, MemberValue] = {
      val member = dravivoObject.getMember(context, memberName)
      val result: DravivoValue =
        // The Contents member of a file document is read through parseValueToString instead of
        // getValue.
        if (dravivoObject.getMetaObject.isFileDocument && memberName == "Contents") {
          // Special case for file contents.
          StringValue(member.parseValueToString(context))
        } else {
          member match {
            case dravivoEnum: DravivoEnum =>
              // An enum member's stored value is used as a key into its enumeration's values, and
              // the matching enum value is wrapped.
              DravivoValue(dravivoEnum.getEnumeration.getEnumValues.get(dravivoEnum.getValue(context)))
            case _ =>
              DravivoValue.apply(member.getValue(context))
          }
        }
      MemberValue(result).asRight
    }
  }

  final private[expressions] case class EmptyObject(metaObject: IMetaObject) extends PathResult {
    override def value: DravivoValue = EmptyValue

    override def getMetaObject: Option[IMetaObject] = Option(metaObject)

    override def resolveMember(memberName: String)(implicit context: com.dravivo.systemwideinterfaces.core.IContext): Either[String, MemberValue] =
      // Reading any member of an empty object gives an empty value instead of an error, so missing
      // references propagate quietly.
      MemberValue(EmptyValue).asRight
  }

  final private[expressions] case class MemberValue(value: DravivoValue) extends PathResult {
    override def getMetaObject: Option[IMetaObject] = None

    override def resolveMember(
        memberName: String)(implicit context: com.dravivo.systemwideinterfaces.core.IContext): Either[String, MemberValue] =
      // A member value is a leaf, so any further member name after it is rejected.
      s"Cannot resolve member '$memberName' on member '$value'.".asLeft
  }

}

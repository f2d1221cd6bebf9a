/*
 * Applies a list of change items to one object: each item becomes a member name paired with a
 * function that evaluates its expression and renders the result as a string for that member's
 * kind. The pairs go to changeMembers, after which the object is committed with or without events,
 * or not at all, as commitType says. A refresh request then updates the context's internal state
 * and sends class and object refresh events.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.basis.action.user._
import com.dravivo.basis.event.EventConstants
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.basis.value._
import com.dravivo.core.objectmanagement.member.{DravivoDateTime, DravivoEnum, DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.modules.microflowengine.actions.mxobject.ChangeActionItem.ChangeType
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.shared.util.MiscUtils.AnyValueOps
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

import scala.jdk.CollectionConverters._

trait ChangeItemsExecutor extends Changer {

  def executeChanges(
      microflow: Microflow,
      mxObject: DravivoObject,
      changeActionItems: List[ChangeActionItem],
      commitType: ModelCommitEnum,
      refreshInClient: Boolean
  ): Unit = {
    val context = microflow.getContext
    val core = component.core

    // Each call re-evaluates the item's expression against the scope's variables at the time of
    // the call, not at the time this function is built.
    val evaluate: ChangeActionItem => DravivoValue = item =>
      item.expression.evaluate(context, microflow.getScope.getVariables)

    // Only functions are built here; no expression is evaluated until changeMembers invokes them.
    val values = newValues(context, evaluate, mxObject, changeActionItems)
    changeMembers(context, mxObject, values, forceUpdateSystemAttributes = false, forceStrict = false)
    commitType match {
      case ModelCommitEnum.YES =>
        core.commit(context, mxObject)
      case ModelCommitEnum.YESWITHOUTEVENTS =>
        core.commitWithoutEvents(context, mxObject)
      case ModelCommitEnum.NO => //do nothing
    }
    // Both a true refreshInClient and a context not excluded by ignoreRefreshInClient are needed
    // before any refresh work happens.
    if (refreshInClient && (!ignoreRefreshInClient(microflow.getContext))) {
      context.internalState.onChange(mxObject)
      component.runtime.sendEvent(
        EventConstants.RefreshClassTopic,
        EventConstants.Context -> context,
        EventConstants.EntityName -> mxObject.getType
      )
      component.runtime.sendEvent(
        EventConstants.RefreshObjectTopic,
        EventConstants.Context -> context,
        EventConstants.Guid -> Long.box(mxObject.getId.toLong)
      )
    }
  }

  private def newValues(
      context: IContext,
      evaluate: ChangeActionItem => DravivoValue,
      mxObject: DravivoObject,
      changeActionItems: List[ChangeActionItem]
  ): List[(String, () => String)] = {
    def currentValue(refSet: DravivoObjectReferenceSet): Set[IDravivoIdentifier] =
      refSet.getValue(context).asScala.toSet

    def evaluateReferenceSetValue(
        refSet: DravivoObjectReferenceSet,
        item: ChangeActionItem
    ): Set[IDravivoIdentifier] = {
      // Any result kind not listed, such as an empty value, becomes an empty set, so Set clears
      // the association and Add or Remove leave it as it is.
      val newValue: Set[IDravivoIdentifier] = evaluate(item) match {
        case v: RefSetValue   => v.value.asScala.toSet
        case v: ListValue     => v.value.asScala.map(_.getId).toSet
        case v: ObjectValue   => Set(v.value.getId)
        case v: IdentifierValue => Set(v.value)
        case _                => Set.empty
      }

      // With current ids {1,2} and evaluated ids {2,3}, Set gives {2,3}, Add gives {1,2,3} and
      // Remove gives {1}.
      item.changeType match {
        case ChangeType.Set =>
          newValue
        case ChangeType.Add =>
          currentValue(refSet) ++ newValue
        case ChangeType.Remove =>
          currentValue(refSet) -- newValue
      }
    }

    def prepareChange(changeItem: ChangeActionItem): (String, () => String) = {

      def computeNewValue(): String = {

        val memberValue: Option[String] = mxObject.getMember(context, changeItem.memberName) match {
          case refSet: DravivoObjectReferenceSet =>
            val ids = evaluateReferenceSetValue(refSet, changeItem)
            // Ids are joined as decimal longs, so {1,3} becomes "1,3" or "3,1", since set order is
            // not fixed.
            Some(ids.map(_.toLong).mkString(","))
          case _: DravivoObjectReference =>
            evaluate(changeItem).toOption
              .flatMap(DravivoValue.toIdentifier)
              .map(_.toLong.toString)
          case _: DravivoDateTime =>
            // A result that is not a DateTimeValue yields None.
            evaluate(changeItem).asOptionOf[DateTimeValue].map(_.value.getTime.toString)
          case _: DravivoEnum =>
            (evaluate(changeItem).asOptionOf[EnumerationValue]).map(_.value.getIdentifier)
          case _ =>
            evaluate(changeItem).toOption.map(_.stringValue())
        }

        // A None result is passed on as null.
        memberValue.orNull
      }

      (changeItem.memberName, () => computeNewValue())
    }

    // The pairs keep the order of the change items.
    changeActionItems.map(prepareChange)
  }
}

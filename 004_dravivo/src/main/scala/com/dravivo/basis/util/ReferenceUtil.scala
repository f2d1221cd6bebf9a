package com.dravivo.basis.util

import com.dravivo.basis.action.Context
import com.dravivo.basis.value.ObjectValue
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._

object ReferenceUtil {

  /**
    * Find the object with the provided id.
    *
    * Looks in the runtime state first and falls back to the objects held in microflow variables.
    * @param context The context to search in.
    * @param mxId The id to search for.
    * @return The objects that were found. This is normally just one object, but may be an empty set or multiple
    *         objects if the caller has messed with their ids.
    */
  def findObjectsWithId(context: Context, mxId: IDravivoIdentifier): Seq[IDravivoObject] = {
    context.runtimeState.retrieve(mxId) match {
      // Only a retrieved value that is an IDravivoObject counts; any other value is treated like a
      // miss and triggers the scan.
      case Some(obj: IDravivoObject) =>
        // The object is already in the runtime state
        List(obj)
      case _ =>
        // The ID isn't in the state, so go through all the microflows and collect the objects with this ID
        // from their variables.
        objectsInMicroflowScopes(context).filter(_.getId == mxId).toSeq
    }
  }

  /**
    * Get all objects that exist in microflow variables in this context.
    * @param context The context to get the objects from.
    * @return The objects found in the context's microflow stack. Objects are returned in order of the microflow
    *         hierarchy.
    *
    *         You may receive multiple objects in your results, for example:
    *
    *         Parent                     MF: 01. Contains full object A
    *         |-Child(context_provider)  MF: 02. Contains (partial) object A, Refetched A causing a new object to be put in the variables list
    *
    *         In this case, we can resolve the object with the provided ID with *both* object A and object A'.
    */
  def objectsInMicroflowScopes(context: IContext): Iterable[IDravivoObject] = {
    // Only Microflow actions on the stack carry variables here; other action kinds are skipped.
    context.getActionStack.asScala.collect {
      case mf: Microflow => mf
    }.view.flatMap { microflow =>
      objectsInMicroflow(microflow)
    }
  }

  private def objectsInMicroflow(microflow: Microflow): Iterable[IDravivoObject] = {
    // get all values from all variables
    microflow.getScope.getVariables.values.flatMap {
      // and find objects that are set
      case objectValue: ObjectValue => Some(objectValue.value)
      // Unset and non-object variables are dropped, so a microflow without object variables
      // contributes nothing.
      case _ => None
    }
  }
}

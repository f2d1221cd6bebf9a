/*
 * Matches microflow input parameters to the available context values by entity type, using each
 * value at most once.
 */
package com.dravivo.webui.actions

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.{DravivoValue, ListValue, ObjectValue}
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructureInputParameter
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

object LegacyParamsUtil {

  /** Each object ("Module.Entity") or list ("[Module.Entity]") parameter takes the first unused context value of that entity or a specialisation. */
  def guessMicroflowParams(core: InternalCore, context: IContext, params: List[MicroflowStructureInputParameter], contextObjects: List[DravivoValue]): Map[String, DravivoValue] = {
    // A mutable copy, so a value taken by one parameter is no longer offered to later ones.
    // Parameters are served in list order, so an earlier parameter wins a value that two of them
    // could take.
    val unused = mutable.ListBuffer(contextObjects: _*)
    params.flatMap { p =>
      val isList = p.dataType.startsWith("[") && p.dataType.endsWith("]")
      val entity = if (isList) p.dataType.drop(1).dropRight(1) else p.dataType
      def isA(o: IDravivoObject) = o.getMetaObject.getName == entity || o.getMetaObject.isSubClassOf(entity)
      val found = unused.find {
        case o: ObjectValue => !isList && isA(o.get)
        // An empty list matches any list parameter, because forall is true when there are no
        // elements.
        case l: ListValue => isList && l.get.asScala.forall(isA)
        case _ => false
      }
      found.foreach(unused -= _)
      found.map(p.name -> _)
    }.toMap
  }
}

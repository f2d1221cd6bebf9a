package com.dravivo.integration.xml

import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.QName
import org.apache.axiom.om.OMElement

import scala.collection.mutable

object XmlUtil {
  /** The XML name of a mapping name; namespaces maps prefixes to namespace URIs. */
  def getQName(name: QName, namespaces: mutable.Map[String, String]): javax.xml.namespace.QName = name.prefix match {
    case Some(prefix) => new javax.xml.namespace.QName(namespaces.getOrElse(prefix, ""), name.localName, prefix)
    case None => new javax.xml.namespace.QName(name.localName)
  }

  /** Follows the path's steps below the given element (the first step names the element itself). */
  def getElementByPath(path: Path, element: OMElement, namespaces: mutable.Map[String, String]): Either[String, OMElement] =
    path.steps.drop(1).foldLeft[Either[String, OMElement]](Right(element)) { case (current, (name, _)) =>
      current.flatMap { parent =>
        val qName = getQName(name, namespaces)
        Option(parent.getFirstChildWithName(qName)).toRight(s"Element '${qName}' not found in '${parent.getQName}'")
      }
    }
}

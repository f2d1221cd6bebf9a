package com.dravivo.integration.xml

import com.dravivo.integration.util.PrivilegedUtil.withPrivileged
import org.apache.axiom.om.{OMAbstractFactory, OMContainer, OMElement, OMFactory, OMNamespace}

object AxiomImplicits {
  implicit class RichOMFactory(val factory: OMFactory) extends AnyVal {
    /** Creates the element under the parent; an element without namespace gets no prefix. */
    def safeCreateOMElement(name: javax.xml.namespace.QName, parent: OMContainer): OMElement =
      withPrivileged(factory.createOMElement(name, parent)).get
  }

  implicit class RichJavaIterator[A](val iterator: java.util.Iterator[A]) extends AnyVal {
    def headOption: Option[A] = if (iterator.hasNext) Some(iterator.next()) else None
  }

  /** The namespace of a name, if it has one. */
  object Namespace {
    def apply(name: javax.xml.namespace.QName): Option[OMNamespace] =
      Option(name.getNamespaceURI).filter(_.nonEmpty).map(OMAbstractFactory.getOMFactory.createOMNamespace(_, name.getPrefix))
  }
}

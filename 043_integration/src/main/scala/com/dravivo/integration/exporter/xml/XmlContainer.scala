/*
 * Wraps an Axiom container so an export can be serialized to a re-readable byte stream and then
 * closed. It is either a new standalone document or an element inside a tree created elsewhere.
 * Both kinds serialize into an in-memory buffer and turn that buffer into a
 * StoredByteArrayInputStream.
 */
package com.dravivo.integration.exporter.xml

import java.io.ByteArrayOutputStream

import com.dravivo.integration.util.OutputStreamUtil._
import com.dravivo.integration.util.PrivilegedUtil._
import com.dravivo.shared.util.stream.StoredByteArrayInputStream
import org.apache.axiom.om.{OMContainer, OMDocument, OMElement, OMFactory}

import scala.util.Using

trait XmlContainer {
  def element: OMContainer
  def toInputStream: StoredByteArrayInputStream
  def close(): Unit
}

object XmlDocument {
  /**
   * Creates the empty document inside withPrivileged and unwraps the result with get, so a failure
   * there surfaces from this call.
   */
  def apply(factory: OMFactory): XmlDocument = new XmlDocument(withPrivileged( factory.createOMDocument()).get)
}

case class XmlDocument(document: OMDocument) extends XmlContainer {

  override def element: OMContainer = document

  override def toInputStream: StoredByteArrayInputStream = {
    Using.resource(new ByteArrayOutputStream()) { outputStream =>
      document.serialize(outputStream, false)
      outputStream.toInputStream
    }
  }

  override def toString(): String = {
    // Serializes the whole document again, so each call pays the full serialization cost.
    toInputStream.mkString
  }

  override def close(): Unit = {
    document.close(false)
  }
}

/** An export into an element of an existing tree, such as a SOAP body. */
class XmlElement(root: OMElement) extends XmlContainer {
  override def element: OMContainer = root

  override def toInputStream: StoredByteArrayInputStream =
    Using.resource(new ByteArrayOutputStream()) { outputStream =>
      root.serialize(outputStream)
      outputStream.toInputStream
    }

  override def toString(): String = root.toString

  /**
   * Does nothing because the element belongs to a tree created elsewhere, and closing it is left
   * to that tree's owner.
   */
  override def close(): Unit = ()
}

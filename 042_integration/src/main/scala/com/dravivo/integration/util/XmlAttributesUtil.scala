/*
 * Lets SAX Attributes be filtered and mapped in one pass by a partial function over name-value
 * pairs, in index order.
 */
package com.dravivo.integration.util

import org.xml.sax.Attributes

object XmlAttributesUtil {
  final implicit class RichXmlAttributes(val attributes: Attributes) extends AnyVal {
    def collect[T](f: PartialFunction[(String, String), T]) = {
      for {
        i <- 0 until attributes.getLength
        // Uses the qualified name, so a prefixed attribute matches only as its full string, such
        // as "xml:lang".
        pair = (attributes.getQName(i), attributes.getValue(i))
        if f.isDefinedAt(pair)
      } yield f(pair)
    }
  }
}

package com.dravivo.integration.util

import org.w3c.dom.{Node, NodeList}

object XmlUtil {
  final implicit class RichNodeList(val nodeList: NodeList) extends AnyVal {
    /** Keeps the nodes that satisfy p: the others are removed from their parents (the list may be live). */
    def filter(p: Node => Boolean): Unit =
      (0 until nodeList.getLength).map(nodeList.item).filterNot(p).foreach(n => n.getParentNode.removeChild(n))
  }
}

/*
 * Builds an optional lookup key for a file document from its stored values, read through a sudo
 * clone of the given context.
 */
package com.dravivo.filedocumentprocessor.internal

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object FileDocumentUtil {

  def getKey(context: IContext, fileDocument: IDravivoObject): Option[String] = {
    def fileDocumentValue[T](name: String): Option[T] = {
      Option(fileDocument.getValue[T](context.createSudoClone, name))
    }

    // These are lazy, so __FileName__ is read only when __UUID__ is null, and the result is None
    // if both are null.
    lazy val uuid = fileDocumentValue[String]("__UUID__")
    lazy val fileName = fileDocumentValue[AnyRef]("__FileName__").map(_.toString)
    uuid orElse fileName
  }

}

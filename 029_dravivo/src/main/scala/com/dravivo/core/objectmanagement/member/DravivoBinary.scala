/*
 * A member whose value is a stream. It reads whole or from a start for a length, copies to an
 * OutputStream, and stores from an InputStream of known length. It also gives length, content
 * type, file name and ETag, each in a context.
 */
package com.dravivo.core.objectmanagement.member

import java.io.{InputStream, OutputStream}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoBinary extends IDravivoObjectMember[InputStream] {
  def getValue(context: IContext, start: Long, length: Long): InputStream
  def retrieveValue(context: IContext, out: OutputStream): Unit
  def storeValue(context: IContext, value: InputStream, length: Long): Unit
  def getLength(context: IContext): java.lang.Long
  def getContentType(context: IContext): String
  def getFileName(context: IContext): String
  def getETag(context: IContext): String
}

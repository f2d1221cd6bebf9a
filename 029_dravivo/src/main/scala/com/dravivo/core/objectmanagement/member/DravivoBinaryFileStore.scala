/*
 * Adds a file deletion operation, given an IContext, to DravivoBinary.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IContext

trait DravivoBinaryFileStore extends DravivoBinary {
  def deleteFile(context: IContext): Unit
}

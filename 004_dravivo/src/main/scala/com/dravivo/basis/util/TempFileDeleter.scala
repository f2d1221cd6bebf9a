/*
 * Deletes a file once a registered object becomes unreachable, using one shared Cleaner.
 */
package com.dravivo.basis.util

import java.io.File
import java.lang.ref.Cleaner

object TempFileDeleter {
  private val cleaner = Cleaner.create
  def register(obj: AnyRef, outputFile: File): Unit = {
    cleaner.register(obj, new TempFileDeleter(outputFile))
  }
}

/**
 * Holds only the file, not the owner, so the owner can still be collected.
 */
class TempFileDeleter(outputFile: File) extends Runnable {
  override def run(): Unit = outputFile.delete
}

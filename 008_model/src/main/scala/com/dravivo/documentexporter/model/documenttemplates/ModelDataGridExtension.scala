package com.dravivo.documentexporter.model.documenttemplates

import scala.jdk.CollectionConverters.SeqHasAsJava

trait ModelDataGridExtension {
  def columns: IndexedSeq[ModelDataGridColumn]
  def weights: IndexedSeq[Int]

  // Striping is on when the first column defines a separate cell for even rows
  def enableStriping: Boolean =
    // Throws IndexOutOfBoundsException when columns is empty.
    columns(0).evenRowsCell.nonEmpty

  /**
   * Boxes each weight for Java callers, e.g. weights (3, 1) become [3, 1].
   */
  def getWeightsAsJavaIntegers: java.util.List[Integer] = this.weights
    .map((scalaInt: Int) => Integer.valueOf(scalaInt))
    .asJava
}

package com.dravivo.documentexporter.model.documenttemplates

import scala.jdk.CollectionConverters._

trait ModelTableExtension {

  /**
   * Supplied by ModelTable's columnWeights field, since ModelTable mixes this trait in.
   */
  def columnWeights: IndexedSeq[Int]

  // Boxes each weight so the list can be handed to Java code
  def getColumnWeightsAsJavaIntegers: java.util.List[Integer] = columnWeights.map(scalaInt => scalaInt: Integer).asJava

}

package com.dravivo.extensions.microflows

import com.dravivo.model.microflows.{ModelMicroflowBase, ModelSequenceFlow}
import com.dravivo.modelstorage.ModelElement

/** The sequence flows of the enclosing microflow that end at or start from this object. */
trait ModelMicroflowObjectExtension { self: ModelElement =>
  private def sequenceFlows: IndexedSeq[ModelSequenceFlow] =
    Iterator.iterate(container())(_.flatMap(_.container())).takeWhile(_.isDefined).flatten
      .collectFirst { case m: ModelMicroflowBase => m.sequenceFlows }.getOrElse(IndexedSeq.empty)

  def incomingSequenceFlows: IndexedSeq[ModelSequenceFlow] = sequenceFlows.filter(_.destination.id == id)
  def outgoingSequenceFlows: IndexedSeq[ModelSequenceFlow] = sequenceFlows.filter(_.origin.id == id)
}

/*
 * Runs one ONNX model through ONNX Runtime for a single ML mapping document: mapped attribute
 * values become input tensors, the session runs, and mapped output tensors become attribute values
 * again. The model path, environment, session and mapping manager are all lazy, so the model file
 * is loaded and its node info checked on the first inference call, not at construction. Every
 * inference returns an Either, with both conversion failures and thrown exceptions ending up as
 * Left. The companion's implicit extension gives the mapping manager only the tensor-typed input
 * and output node info.
 */
package com.dravivo.mlkit.microflow.actions.handler

import ai.onnxruntime._
import com.dravivo.basis.value.DravivoValue
import com.dravivo.mlkit.MLKitComponent
import com.dravivo.mlkit.microflow.actions.handler.MLModelInferenceHandlerImpl.OrtSessionExtension
import com.dravivo.mlkit.microflow.utils.utils.DravivoValueExtension
import com.dravivo.mlkit.microflow.utils.utils.OnnxTensorExtension
import com.dravivo.mlkit.model.mlmappings.ModelMLMappingDocument
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

import java.util.Locale
import scala.jdk.CollectionConverters._
import scala.util.Failure
import scala.util.Success
import scala.util.Using

class MLModelInferenceHandlerImpl(mlKitComponent: MLKitComponent, mlMappingsDocument: ModelMLMappingDocument) extends MLModelInferenceHandler {

  private lazy val fileName            = mlMappingsDocument.mlModelFileName
  /**
   * Takes the part of the qualified name before the first dot, lowercased with Locale.ROOT:
   * "Shop.Model" gives "shop", so fullPath is "shop" plus the separator plus the model file name.
   * A name with no dot is used whole.
   */
  private lazy val moduleDirectory     = mlMappingsDocument.qualifiedName.split('.')(0).toLowerCase(Locale.ROOT)
  private lazy val fullPath            = s"$moduleDirectory${java.io.File.separator}$fileName"
  private lazy val pathToMLModel       = mlKitComponent.mlKitRepository.getAbsolutePath(fullPath)
  private implicit lazy val env        = OrtEnvironment.getEnvironment
  /**
   * Built with default session options on first access; nothing here closes it.
   */
  private lazy val session: OrtSession = env.createSession(pathToMLModel, new OrtSession.SessionOptions())

  /**
   * Forcing this value also forces the session, so the model load, the log line and the node check
   * happen once, on first use.
   */
  private lazy val mlMappingsDocumentManager: MLMappingDocumentManager = {
    mlKitComponent.logger.info(s"Loaded ${mlMappingsDocument.qualifiedName} ML model mapping.")
    validateSessionInfo()
    new MLMappingDocumentManager(
      mlKitComponent.schemeManager,
      mlMappingsDocument,
      session.getInputTensorInfo,
      session.getOutputTensorInfo
    )
  }

  /**
   * Sequence and map nodes are only warned about, never rejected. filterTensorInfo later leaves
   * them out of the info handed to the mapping manager.
   */
  private def validateSessionInfo(): Unit = {
    def validateNodeInfo(nodeType: String, nodeInfo: NodeInfo): Unit = {
      nodeInfo.getInfo match {
        case _: SequenceInfo =>
          mlKitComponent.logger.warn(
            s"Identified unsupported $nodeType ${nodeInfo.getName} Sequence tensor in ${mlMappingsDocument.qualifiedName} ML model mapping"
          )
        case _: MapInfo      =>
          mlKitComponent.logger.warn(
            s"Identified unsupported $nodeType ${nodeInfo.getName} Map tensor in ${mlMappingsDocument.qualifiedName} ML model mapping"
          )
        case _               =>
      }
    }

    session.getInputInfo.values().asScala foreach (validateNodeInfo(nodeType = "input", _))
    session.getOutputInfo.values().asScala foreach (validateNodeInfo(nodeType = "output", _))
  }

  override def handleInference(input: Map[AttributeName, DravivoValue]): Either[Throwable, Map[AttributeName, DravivoValue]] = {
    // Every tensor registered with this manager is closed when the block ends, whether it
    // succeeded or not. Converting outputs to Dravivo values must therefore finish inside the
    // block.
    val result = Using.Manager { implicit resourceManager =>
      for {
        timedInferenceInput      <- TimedResult(toInferenceInput(input))
        inferenceInput           <- timedInferenceInput.result
        _                        <- trace(s"input processing time", timedInferenceInput.latency)
        timedInferenceResult     <- TimedResult(session.run(inferenceInput.asJava))
        _                        <- trace(s"inference time", timedInferenceResult.latency)
        timedInferenceOutput     <- TimedResult(toInferenceOutput(timedInferenceResult.result))
        inferenceOutput          <- timedInferenceOutput.result
        _                        <- trace(s"output processing time", timedInferenceOutput.latency)
      } yield inferenceOutput
    }
    // Using.Manager yields a Try. Success carries the for-comprehension's Either unchanged.
    // Failure covers an exception thrown inside the block or while closing a resource, and it
    // becomes a Left.
    result match {
      case Success(result)    => result
      case Failure(exception) => Left(exception)
    }
  }

  /**
   * Always returns Right so it can sit in the for-comprehension. The message is built only when
   * trace logging is on.
   */
  private def trace(message: String, latency: Long): Either[Throwable, Unit] = {
    if (mlKitComponent.logger.isTraceEnabled())
      mlKitComponent.logger.trace(s"${mlMappingsDocument.qualifiedName} $message: $latency ms")
    Right(())
  }

  private def toInferenceInput(input: Map[AttributeName, DravivoValue])
                              (
                                implicit resourceManager: Using.Manager
                              ): Either[Throwable, Map[TensorName, OnnxTensor]] = {
    // Attributes with no input mapping are dropped without error. A tensor is registered with the
    // manager only when its conversion gives Right, so every created tensor is closed when the
    // block ends.
    val inferenceInput = input collect {
      case (attributeName, mxValue) if mlMappingsDocumentManager.isInputAttributeMapped(attributeName) =>
        val tensorName  = mlMappingsDocumentManager.getInputTensorName(attributeName)
        val tensorInfo  = mlMappingsDocumentManager.getInputTensorInfo(tensorName)
        val tensorShape = mlMappingsDocumentManager.getInputTensorStaticShape(tensorName)
        val tensorValue = mxValue.toOnnxTensor(tensorInfo.`type`, tensorShape) map resourceManager.apply[OnnxTensor]
        (tensorName, tensorValue)
    }
    transpose(inferenceInput)
  }

  private def toInferenceOutput(inferenceResult: OrtSession.Result)
                               (
                                 implicit resourceManager: Using.Manager
                               ): Either[Throwable, Map[TensorName, DravivoValue]] = {
    def isOutputTensorMapped(tensorName: String): Boolean = mlMappingsDocumentManager.isOutputTensorMapped(tensorName)

    def isOnnxTensor(onnxValue: OnnxValue): Boolean = onnxValue.isInstanceOf[OnnxTensor]

    // The map step registers each output value before collect filters. Values from unmapped or
    // non-tensor outputs are therefore closed as well.
    val inferenceOutput = inferenceResult.iterator().asScala map { entry =>
      (entry.getKey, resourceManager(entry.getValue))
    } collect {
      // Outputs are kept only if they are mapped and are plain tensors, so sequence or map outputs
      // are skipped.
      case (tensorName, tensorValue) if isOutputTensorMapped(tensorName) && isOnnxTensor(tensorValue) =>
        val attributeName            = mlMappingsDocumentManager.getOutputAttributeName(tensorName)
        val attributeType:PrimitiveType = mlMappingsDocumentManager.getOutputAttributeType(attributeName)
        val mxValue          = tensorValue.asInstanceOf[OnnxTensor].toDravivoValue(attributeType)
        (attributeName, mxValue)
    }
    // The iterator is lazy, and toMap is what runs the registration and conversion. That makes it
    // happen inside the Using block, before the tensors are closed.
    transpose(inferenceOutput.toMap)
  }

  // Turns a map of Eithers into an Either of a map, keeping the first Left met.
  private def transpose[T](result: Map[String, Either[Throwable, T]]): Either[Throwable, Map[String, T]] =
    // For example, with a->Right(1) and c->Right(3) the result is Right(Map(a->1, c->3)). If
    // b->Left(e) comes between them, the result is Left(e). An empty map gives Right(Map.empty).
    result.foldLeft[Either[Throwable, Map[String, T]]](Right(Map.empty)) {

      case (accumulator, (key, value)) =>
        accumulator match {
          // Once a Left is held, later values are passed over without being checked.
          case Left(ex) =>
            Left(ex)

          case Right(inputMap) =>
            value match {
              case Left(ex) =>
                Left(ex)

              case Right(tensor) =>
                Right(inputMap ++ Map(key -> tensor))
            }
        }
    }
}

object MLModelInferenceHandlerImpl {
  implicit class OrtSessionExtension(session: OrtSession) {
    /**
     * Keeps only entries whose info is a TensorInfo, dropping the sequence and map nodes that
     * validateSessionInfo warns about.
     */
    private def filterTensorInfo(valueInfo: Map[String, NodeInfo]): Map[String, TensorInfo] =
      valueInfo collect {
        case (key, value) if value.getInfo.isInstanceOf[TensorInfo] =>
          (key, value.getInfo.asInstanceOf[TensorInfo])
      }

    def getInputTensorInfo: Map[String, TensorInfo] =
      filterTensorInfo(session.getInputInfo.asScala.toMap)

    def getOutputTensorInfo: Map[String, TensorInfo] =
      filterTensorInfo(session.getOutputInfo.asScala.toMap)
  }
}

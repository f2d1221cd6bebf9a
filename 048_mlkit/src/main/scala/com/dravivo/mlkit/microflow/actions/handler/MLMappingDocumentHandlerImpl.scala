/*
 * Turns an object's members into an attribute-keyed value map, runs model inference on it, and
 * writes the result into a new object of the mapped output entity. handle chains the three steps
 * through Either, so the first Left stops the rest. The inference handler is built lazily from the
 * same component and mapping document on first use.
 */
package com.dravivo.mlkit.microflow.actions.handler

import com.dravivo.basis.value.{BinaryValue, DravivoValue, ObjectValue}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.mlkit.MLKitComponent
import com.dravivo.mlkit.model.mlmappings.ModelMLMappingDocument
import org.apache.commons.io.IOUtils

import scala.jdk.CollectionConverters.{MapHasAsJava, MapHasAsScala}

class MLMappingDocumentHandlerImpl(
  mlKitComponent: MLKitComponent,
  mlMappingDocument: ModelMLMappingDocument
) extends MLMappingDocumentHandler {

  private lazy val inferenceHandler = new MLModelInferenceHandlerImpl(mlKitComponent, mlMappingDocument)

  override def handle(value: ObjectValue)(implicit context: IContext): Either[Throwable, ObjectValue] =
    for {
      inferenceInput  <- toInferenceMap(value)
      inferenceOutput <- inferenceHandler.handleInference(inferenceInput)
      objectValue     <-  toObjectValue(inferenceOutput)
    } yield objectValue

  override def toInferenceMap(value: ObjectValue)(implicit context: IContext): Either[Throwable, Map[AttributeName, DravivoValue]] = {
    // Members are keyed by name; those names become the attribute keys of the inference input.
    val members = value.get().getMembers(context).asScala
    val values = members.view
      .mapValues(_.getValue(context))

    // The views are lazy, so getValue runs only when toMap forces them; this method itself never
    // returns Left.
    Right(values.mapValues(DravivoValue(_)).toMap)
  }

  override def toObjectValue(value: Map[AttributeName, DravivoValue])(implicit context: IContext): Either[Throwable, ObjectValue] = {

    // Binary values are written as Base64 text, all others as their string form
    def toStr(v: DravivoValue): String =
      v match {
        case b: BinaryValue => java.util.Base64.getEncoder.encodeToString(IOUtils.toByteArray(b.value))
        case _              => v.stringValue
      }

    // If the document has no model mappings, no output section or no output entity, nothing is
    // instantiated and the None becomes the Left below.
    val mxObject =
      for {
        mappings <- mlMappingDocument.mlModelMappings
        output   <- mappings.output
        entity   <- output.entity
      } yield {
        val mxObject = mlKitComponent.core.instantiate(context, entity)
        // Inference keys are used directly as attribute names on the new object.
        val changes  = value.view.mapValues(toStr).toMap.asJava
        mlKitComponent.core.change(context, mxObject, changes)
        ObjectValue.of(mxObject)
      }
    mxObject match {
      case None => Left(new DravivoRuntimeException(s"Failed creating output entity for ${mlMappingDocument.name} ML Mappings"))
      case Some(objectValue) => Right(objectValue)
    }
  }
}

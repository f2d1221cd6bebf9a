/*
 * Checks an ML mapping document and returns Right with the same document or Left with an error
 * message. The model file is checked first, inside the repository directory of the document's
 * module, and then the input and output mappings. The for-comprehension stops at the first Left,
 * so mapping errors are not reported while the file check fails.
 */
package com.dravivo.mlkit.mlmappings.validator

import java.io.File
import java.util.Locale

import com.dravivo.mlkit.MLKitRepository
import com.dravivo.mlkit.model.mlmappings.{ModelMLMappingDocument, ModelMLModelEntityMappings}

class MLMappingDocumentValidator(mlKitRepository: MLKitRepository) {

  def validateMLMappingDocument(mlMappingDocument: ModelMLMappingDocument): Either[String, ModelMLMappingDocument] = {
    for {
      _ <- validateMLModelFileName(mlMappingDocument)
      _ <- validateMLModelMappings(mlMappingDocument)
    } yield mlMappingDocument
  }

  private def validateMLModelFileName(mlMappingDocument: ModelMLMappingDocument): Either[String, Unit] = {
    val fileName = mlMappingDocument.mlModelFileName
    // The first dot-separated segment, lowercased with Locale.ROOT so the default locale cannot
    // change it; for example "Sales.Forecast" gives "sales", and a name with no dot is used whole.
    val moduleDirectory = mlMappingDocument.qualifiedName.split('.')(0).toLowerCase(Locale.ROOT)
    val fullPath = s"$moduleDirectory${File.separator}$fileName"
    val modelFile = new File(mlKitRepository.getAbsolutePath(fullPath))

    if (!modelFile.exists) {
      Left(s"ML model $fileName does not exist.")
    } else if (!modelFile.canRead) {
      Left(s"ML model $fileName cannot be read.")
    } else {
      Right(())
    }
  }

  private[validator] def validateMLModelMappings(mlMappingDocument: ModelMLMappingDocument): Either[String, Unit] =
    mlMappingDocument.mlModelMappings match {
      case None =>
        Left(s"ML Model Mappings in ${mlMappingDocument.name} are not set.")
      case Some(mlModelMappings) =>
        if (mlModelMappings.input.isEmpty || mlModelMappings.output.isEmpty) {
          Left("ML Model Mappings input and/or output should be set.")
        } else {
          // Unlike the outer check, every input and output entity is validated and all messages
          // are joined with ", ".
          val errors = (mlModelMappings.input.toList ++ mlModelMappings.output.toList)
            .map(validateMLModelEntityMappings)
            .collect { case Left(error) => error}

          Either.cond(errors.isEmpty, (), errors.mkString(", "))
        }
    }

  private[validator] def validateMLModelEntityMappings(mlModelEntityMappings: ModelMLModelEntityMappings): Either[String, Unit] =
    if (mlModelEntityMappings.mappings.isEmpty) {
      Left(s"ML model entity ${mlModelEntityMappings.entity.getOrElse("Non-named entity")} should contains entity mappings")
    } else if (mlModelEntityMappings.mappings.exists(p => p.staticTensorShape.exists(_.dimension < 0))) {
      Left(s"ML model entity ${mlModelEntityMappings.entity.getOrElse("Non-named entity")} should not have dynamic tensor shape")
    } else {
      Right(())
    }
}
